/*
 * Stand-in host: the API-key service in datastore mode, keeping keys in the data store's api_key
 * table, unique by domain and principals.
 */
package com.telralix.nexus.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.security.authc.apikey.ApiKey;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;

public class JdbcApiKeyService
    implements ApiKeyLowLevelService
{
  private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS api_key (primary_principal VARCHAR(200) NOT NULL, "
      + "domain VARCHAR(200) NOT NULL, api_key VARCHAR(400) NOT NULL, principals VARBINARY NOT NULL, "
      + "created BIGINT NOT NULL, CONSTRAINT uk_api_key_domain_principals UNIQUE (domain, principals))";

  private final StandinDataStore dataStore;

  public JdbcApiKeyService(final StandinDataStore dataStore) {
    this.dataStore = dataStore;
  }

  public void start() {
    update(SCHEMA);
  }

  private DataSource dataSource() {
    return dataStore.getDataSource();
  }

  private PreparedStatement prepare(final Connection connection, final String sql, final Object... args)
      throws SQLException
  {
    PreparedStatement stmt = connection.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) {
      stmt.setObject(i + 1, args[i]);
    }
    return stmt;
  }

  private List<ApiKey> query(final String where, final Object... args) {
    try (Connection connection = dataSource().getConnection();
         PreparedStatement stmt = prepare(connection, "SELECT * FROM api_key " + where, args);
         ResultSet rows = stmt.executeQuery()) {
      List<ApiKey> keys = new ArrayList<>();
      while (rows.next()) {
        keys.add(new StandinApiKey(rows.getString("domain"), PrincipalsTypeHandler.deserialize(rows.getBytes("principals")),
            rows.getString("api_key"), rows.getLong("created")));
      }
      return keys;
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  private int update(final String sql, final Object... args) {
    try (Connection connection = dataSource().getConnection();
         PreparedStatement stmt = prepare(connection, sql, args)) {
      return stmt.executeUpdate();
    }
    catch (SQLIntegrityConstraintViolationException e) {
      throw new DuplicateKeyException(e);
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void persistApiKey(final String domain, final PrincipalCollection principals, final char[] apiKey,
                            final OffsetDateTime created)
  {
    update("INSERT INTO api_key (primary_principal, domain, api_key, principals, created) VALUES (?, ?, ?, ?, ?)",
        principals.getPrimaryPrincipal().toString(), domain, new String(apiKey), PrincipalsTypeHandler.serialize(principals),
        created.toInstant().toEpochMilli());
  }

  @Override
  public Optional<ApiKey> getApiKey(final String domain, final PrincipalCollection principals) {
    return query("WHERE domain = ? AND principals = ?", domain, PrincipalsTypeHandler.serialize(principals)).stream().findFirst();
  }

  @Override
  public Optional<ApiKey> getApiKeyByToken(final String domain, final char[] apiKey) {
    return query("WHERE domain = ? AND api_key = ?", domain, new String(apiKey)).stream().findFirst();
  }

  @Override
  public Collection<ApiKey> browse(final String domain) {
    return query("WHERE domain = ? ORDER BY created, primary_principal", domain);
  }

  @Override
  public Collection<ApiKey> browseByCreatedDate(final String domain, final OffsetDateTime created) {
    return query("WHERE domain = ? AND created > ? ORDER BY created, primary_principal", domain,
        created.toInstant().toEpochMilli());
  }

  @Override
  public Collection<ApiKey> browsePaginated(final String domain, final int page, final int pageSize) {
    return query("WHERE domain = ? ORDER BY created, primary_principal LIMIT ? OFFSET ?", domain, pageSize,
        page * pageSize);
  }

  @Override
  public int count(final String domain) {
    return query("WHERE domain = ?", domain).size();
  }

  @Override
  public int deleteApiKey(final String domain, final PrincipalCollection principals) {
    return update("DELETE FROM api_key WHERE domain = ? AND principals = ?", domain, PrincipalsTypeHandler.serialize(principals));
  }

  @Override
  public int deleteApiKeys(final String domain) {
    return update("DELETE FROM api_key WHERE domain = ?", domain);
  }

  @Override
  public int deleteApiKeys(final OffsetDateTime expiration) {
    return update("DELETE FROM api_key WHERE created < ?", expiration.toInstant().toEpochMilli());
  }

  @Override
  public void updateApiKeyRealm(final ApiKey from, final PrincipalCollection newPrincipal) {
    update("UPDATE api_key SET primary_principal = ?, principals = ? WHERE domain = ? AND principals = ?",
        newPrincipal.getPrimaryPrincipal().toString(), PrincipalsTypeHandler.serialize(newPrincipal), from.getDomain(),
        PrincipalsTypeHandler.serialize(from.getPrincipals()));
  }
}
