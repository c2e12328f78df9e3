/*
 * Stand-in for the host's API (the repository manager cannot be had here): one-time authentication tickets (newer package).
 */
package org.sonatype.nexus.common.wonderland;

public interface AuthTicketService
{
  boolean redeemTicket(String ticket);
}
