/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of ExtDirect components.
 */
package org.sonatype.nexus.extdirect;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class DirectComponentSupport
    extends ComponentSupport
{
}
