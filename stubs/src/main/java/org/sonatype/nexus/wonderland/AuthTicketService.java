/*
 * Stand-in for the host's API (the repository manager cannot be had here): one-time authentication tickets.
 */
package org.sonatype.nexus.wonderland;

public interface AuthTicketService
{
  /**
   * Issues a ticket for the user, to be redeemed once.
   */
  String createTicket(String user);

  boolean redeemTicket(String ticket);
}
