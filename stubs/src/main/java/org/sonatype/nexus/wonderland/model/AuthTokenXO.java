/*
 * Stand-in for the host's API (the repository manager cannot be had here): user name and password for which a ticket is asked.
 */
package org.sonatype.nexus.wonderland.model;

public class AuthTokenXO
{
  private String u;

  private String p;

  public String getU() {
    return u;
  }

  public String getP() {
    return p;
  }

  public AuthTokenXO withU(final String value) {
    this.u = value;
    return this;
  }

  public AuthTokenXO withP(final String value) {
    this.p = value;
    return this;
  }
}
