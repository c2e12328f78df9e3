/*
 * Stand-in host: the API-key service in datastore mode, on the data store's api_key table.
 */
package com.telralix.nexus.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.datastore.api.DuplicateKeyException;

public class JdbcApiKeyService
    extends ApiKeyServiceSupport
{
  private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS api_key (primary_principal VARCHAR(200) NOT NULL, "
      + "domain VARCHAR(200) NOT NULL, api_key VARCHAR(400) NOT NULL, principals VARBINARY NOT NULL, "
      + "created BIGINT NOT NULL, CONSTRAINT uk_api_key_domain_principals UNIQUE (domain, principals))";

  private final StandinDataStore dataStore;

  public JdbcApiKeyService(final StandinDataStore dataStore) {
    this.dataStore = dataStore;
  }

  public void start() {
    execute(SCHEMA);
  }

  private int execute(final String sql, final Object... args) {
    try (Connection connection = dataStore.getDataSource().getConnection();
         PreparedStatement stmt = connection.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) {
        stmt.setObject(i + 1, args[i]);
      }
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
  protected List<Row> select(final String condition, final Object... args) {
    try (Connection connection = dataStore.getDataSource().getConnection();
         PreparedStatement stmt = connection.prepareStatement("SELECT _ROWID_, * FROM api_key WHERE " + condition)) {
      for (int i = 0; i < args.length; i++) {
        stmt.setObject(i + 1, args[i]);
      }
      List<Row> rows = new ArrayList<>();
      try (ResultSet result = stmt.executeQuery()) {
        while (result.next()) {
          rows.add(new Row(new StandinApiKey(result.getString("domain"),
              PrincipalsTypeHandler.deserialize(result.getBytes("principals")), result.getString("api_key"),
              result.getLong("created")), result.getLong(1)));
        }
      }
      return rows;
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void insert(final String primaryPrincipal, final String domain, final String apiKey,
                        final byte[] principals, final long created)
  {
    execute("INSERT INTO api_key (primary_principal, domain, api_key, principals, created) VALUES (?, ?, ?, ?, ?)",
        primaryPrincipal, domain, apiKey, principals, created);
  }

  @Override
  protected void delete(final Row row) {
    execute("DELETE FROM api_key WHERE _ROWID_ = ?", row.id);
  }

  @Override
  protected void update(final Row row, final String primaryPrincipal, final byte[] principals) {
    execute("UPDATE api_key SET primary_principal = ?, principals = ? WHERE _ROWID_ = ?", primaryPrincipal, principals,
        row.id);
  }
}
