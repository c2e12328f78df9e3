/*
 * Stand-in host: an API key as the API-key service stores it.
 */
package com.telralix.nexus.standin;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.authc.apikey.ApiKey;

public class StandinApiKey
    implements ApiKey
{
  private final String domain;

  private final PrincipalCollection principals;

  private final char[] apiKey;

  private final OffsetDateTime created;

  public StandinApiKey(final String domain, final PrincipalCollection principals, final String apiKey,
                       final long createdMillis)
  {
    this.domain = domain;
    this.principals = principals;
    this.apiKey = apiKey.toCharArray();
    this.created = OffsetDateTime.ofInstant(Instant.ofEpochMilli(createdMillis), ZoneOffset.UTC);
  }

  @Override
  public String getDomain() {
    return domain;
  }

  @Override
  public PrincipalCollection getPrincipals() {
    return principals;
  }

  @Override
  public char[] getApiKey() {
    return apiKey;
  }

  @Override
  public OffsetDateTime getCreated() {
    return created;
  }
}
