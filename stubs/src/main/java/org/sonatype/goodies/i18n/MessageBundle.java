/*
 * Stand-in for the host's API (the repository manager cannot be had here): a bundle of messages
 * (newer package), each method carrying its default text.
 */
package org.sonatype.goodies.i18n;

public interface MessageBundle
    extends org.sonatype.sisu.goodies.i18n.MessageBundle
{
}
