/*
 * Stand-in for the host's API (the repository manager cannot be had here): the host's XStream set-up.
 */
package org.sonatype.nexus.xstream;

import com.thoughtworks.xstream.XStream;

public final class XStreamUtil
{
  private XStreamUtil() {
  }

  public static void configure(final XStream xstream) {
    xstream.ignoreUnknownElements();
  }
}
