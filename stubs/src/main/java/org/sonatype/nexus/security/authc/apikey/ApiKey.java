/*
 * Stand-in for the host's API (the repository manager cannot be had here): a stored API key and the principals it belongs to.
 */
package org.sonatype.nexus.security.authc.apikey;

import java.time.OffsetDateTime;

import org.apache.shiro.subject.PrincipalCollection;

public interface ApiKey
{
  String getDomain();

  PrincipalCollection getPrincipals();

  char[] getApiKey();

  OffsetDateTime getCreated();
}
