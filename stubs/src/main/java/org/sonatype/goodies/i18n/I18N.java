/*
 * Stand-in for the host's API (the repository manager cannot be had here): answers each bundle
 * method with its default message, formatted with the arguments (newer package).
 */
package org.sonatype.goodies.i18n;

public final class I18N
{
  private I18N() {
  }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    return org.sonatype.sisu.goodies.i18n.I18N.create(type);
  }
}
