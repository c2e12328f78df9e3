/*
 * Stand-in for the host's API (the repository manager cannot be had here): the store of API keys, by domain.
 */
package org.sonatype.nexus.security.authc.apikey;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Optional;

import org.apache.shiro.subject.PrincipalCollection;

public interface ApiKeyLowLevelService
{
  void persistApiKey(String domain, PrincipalCollection principals, char[] apiKey, OffsetDateTime created);

  Optional<ApiKey> getApiKey(String domain, PrincipalCollection principals);

  Optional<ApiKey> getApiKeyByToken(String domain, char[] apiKey);

  Collection<ApiKey> browse(String domain);

  Collection<ApiKey> browseByCreatedDate(String domain, OffsetDateTime created);

  Collection<ApiKey> browsePaginated(String domain, int page, int pageSize);

  int count(String domain);

  int deleteApiKey(String domain, PrincipalCollection principals);

  int deleteApiKeys(String domain);

  int deleteApiKeys(OffsetDateTime expiration);

  void updateApiKeyRealm(ApiKey from, PrincipalCollection newPrincipal);
}
