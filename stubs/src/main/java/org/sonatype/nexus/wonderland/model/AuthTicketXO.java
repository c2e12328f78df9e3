/*
 * Stand-in for the host's API (the repository manager cannot be had here): an authentication ticket.
 */
package org.sonatype.nexus.wonderland.model;

public class AuthTicketXO
{
  private String t;

  public String getT() {
    return t;
  }

  public AuthTicketXO withT(final String value) {
    this.t = value;
    return this;
  }
}
