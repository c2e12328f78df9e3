/*
 * Stand-in host: the API-key service in orient mode, keeping keys in the security database's
 * api_key class: primary_principal, domain, api_key, principals (serialized), created (epoch
 * millis), unique by domain and principals.
 */
package com.telralix.nexus.standin;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.security.authc.apikey.ApiKey;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;

public class OrientApiKeyService
    implements ApiKeyLowLevelService
{
  private static final String FIELDS = "primary_principal, domain, api_key, principals, created";

  private final DatabaseInstance database;

  public OrientApiKeyService(final DatabaseInstance database) {
    this.database = database;
  }

  /**
   * Creates the api_key class and its unique index, when absent.
   */
  public void start() {
    try (ODatabaseDocumentTx db = database.connect()) {
      OSchema schema = db.getMetadata().getSchema();
      if (!schema.existsClass("api_key")) {
        OClass type = schema.createClass("api_key");
        type.createProperty("primary_principal", OType.STRING);
        type.createProperty("domain", OType.STRING);
        type.createProperty("api_key", OType.STRING);
        type.createProperty("principals", OType.BINARY);
        type.createProperty("created", OType.LONG);
        type.createIndex("api_key_domain_principals_idx", OClass.INDEX_TYPE.UNIQUE, "domain", "principals");
      }
    }
  }

  private List<ODocument> query(final String where, final Object... args) {
    try (ODatabaseDocumentTx db = database.connect()) {
      List<ODocument> found = db.command(new OCommandSQL("SELECT FROM api_key " + where)).execute(args);
      found.forEach(ODocument::detach);
      return found;
    }
  }

  private int update(final String sql, final Object... args) {
    try (ODatabaseDocumentTx db = database.connect()) {
      return ((Number) db.command(new OCommandSQL(sql)).execute(args)).intValue();
    }
  }

  private static ApiKey toApiKey(final ODocument document) {
    return new StandinApiKey(document.field("domain"), PrincipalsTypeHandler.deserialize(document.field("principals")),
        document.field("api_key"), document.<Long>field("created"));
  }

  private static List<ApiKey> toApiKeys(final List<ODocument> documents) {
    return documents.stream().map(OrientApiKeyService::toApiKey).collect(Collectors.toList());
  }

  @Override
  public void persistApiKey(final String domain, final PrincipalCollection principals, final char[] apiKey,
                            final OffsetDateTime created)
  {
    try {
      update("INSERT INTO api_key (" + FIELDS + ") VALUES (?, ?, ?, ?, ?)", principals.getPrimaryPrincipal().toString(),
          domain, new String(apiKey), PrincipalsTypeHandler.serialize(principals), created.toInstant().toEpochMilli());
    }
    catch (ORecordDuplicatedException e) {
      throw new DuplicateKeyException(e);
    }
  }

  @Override
  public Optional<ApiKey> getApiKey(final String domain, final PrincipalCollection principals) {
    return toApiKeys(query("WHERE domain = ? AND principals = ?", domain, PrincipalsTypeHandler.serialize(principals))).stream().findFirst();
  }

  @Override
  public Optional<ApiKey> getApiKeyByToken(final String domain, final char[] apiKey) {
    return toApiKeys(query("WHERE domain = ? AND api_key = ?", domain, new String(apiKey))).stream().findFirst();
  }

  @Override
  public Collection<ApiKey> browse(final String domain) {
    return toApiKeys(query("WHERE domain = ? ORDER BY created", domain));
  }

  @Override
  public Collection<ApiKey> browseByCreatedDate(final String domain, final OffsetDateTime created) {
    return toApiKeys(query("WHERE domain = ? AND created > ? ORDER BY created", domain, created.toInstant().toEpochMilli()));
  }

  @Override
  public Collection<ApiKey> browsePaginated(final String domain, final int page, final int pageSize) {
    return toApiKeys(query("WHERE domain = ? ORDER BY created SKIP " + page * pageSize + " LIMIT " + pageSize, domain));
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
        newPrincipal.getPrimaryPrincipal().toString(), PrincipalsTypeHandler.serialize(newPrincipal), from.getDomain(), PrincipalsTypeHandler.serialize(from.getPrincipals()));
  }
}
