/*
 * Stand-in host: the API-key service over a table or class "api_key" (primary_principal, domain,
 * api_key, principals serialized, created in epoch millis). Principals are matched by equality once
 * read, as their serialized form differs between equal collections.
 */
package com.telralix.nexus.standin;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.security.authc.apikey.ApiKey;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;

public abstract class ApiKeyServiceSupport
    implements ApiKeyLowLevelService
{
  /**
   * A stored key and what identifies its row.
   */
  protected static class Row
  {
    final StandinApiKey key;

    final Object id;

    protected Row(final StandinApiKey key, final Object id) {
      this.key = key;
      this.id = id;
    }
  }

  private static final Comparator<Row> ORDER = Comparator.<Row, OffsetDateTime>comparing(row -> row.key.getCreated())
      .thenComparing(row -> row.key.getPrincipals().getPrimaryPrincipal().toString());

  /**
   * The rows that meet a condition on the stored fields, with ? parameters.
   */
  protected abstract List<Row> select(String condition, Object... args);

  protected abstract void insert(String primaryPrincipal, String domain, String apiKey, byte[] principals, long created);

  protected abstract void delete(Row row);

  protected abstract void update(Row row, String primaryPrincipal, byte[] principals);

  private List<Row> matching(final String domain, final PrincipalCollection principals) {
    return select("domain = ? AND primary_principal = ?", domain, principals.getPrimaryPrincipal().toString())
        .stream().filter(row -> row.key.getPrincipals().equals(principals)).collect(Collectors.toList());
  }

  private List<Row> sorted(final List<Row> rows) {
    return rows.stream().sorted(ORDER).collect(Collectors.toList());
  }

  private static List<ApiKey> keys(final List<Row> rows) {
    return rows.stream().map(row -> row.key).collect(Collectors.toList());
  }

  private int deleteAll(final List<Row> rows) {
    rows.forEach(this::delete);
    return rows.size();
  }

  @Override
  public void persistApiKey(final String domain, final PrincipalCollection principals, final char[] apiKey,
                            final OffsetDateTime created)
  {
    if (!matching(domain, principals).isEmpty()) {
      throw new DuplicateKeyException(new IllegalStateException("API key exists for " + principals + " in " + domain));
    }
    insert(principals.getPrimaryPrincipal().toString(), domain, new String(apiKey),
        PrincipalsTypeHandler.serialize(principals), created.toInstant().toEpochMilli());
  }

  @Override
  public Optional<ApiKey> getApiKey(final String domain, final PrincipalCollection principals) {
    return matching(domain, principals).stream().findFirst().map(row -> row.key);
  }

  @Override
  public Optional<ApiKey> getApiKeyByToken(final String domain, final char[] apiKey) {
    return select("domain = ? AND api_key = ?", domain, new String(apiKey)).stream().findFirst().map(row -> row.key);
  }

  @Override
  public Collection<ApiKey> browse(final String domain) {
    return keys(sorted(select("domain = ?", domain)));
  }

  @Override
  public Collection<ApiKey> browseByCreatedDate(final String domain, final OffsetDateTime created) {
    return keys(sorted(select("domain = ? AND created > ?", domain, created.toInstant().toEpochMilli())));
  }

  @Override
  public Collection<ApiKey> browsePaginated(final String domain, final int page, final int pageSize) {
    return browse(domain).stream().skip((long) page * pageSize).limit(pageSize).collect(Collectors.toList());
  }

  @Override
  public int count(final String domain) {
    return select("domain = ?", domain).size();
  }

  @Override
  public int deleteApiKey(final String domain, final PrincipalCollection principals) {
    return deleteAll(matching(domain, principals));
  }

  @Override
  public int deleteApiKeys(final String domain) {
    return deleteAll(select("domain = ?", domain));
  }

  @Override
  public int deleteApiKeys(final OffsetDateTime expiration) {
    return deleteAll(select("created < ?", expiration.toInstant().toEpochMilli()));
  }

  @Override
  public void updateApiKeyRealm(final ApiKey from, final PrincipalCollection newPrincipal) {
    matching(from.getDomain(), from.getPrincipals()).forEach(row ->
        update(row, newPrincipal.getPrimaryPrincipal().toString(), PrincipalsTypeHandler.serialize(newPrincipal)));
  }
}
