/*
 * Stand-in host: the API-key service in orient mode, on the security database's api_key class.
 */
package com.telralix.nexus.standin;

import java.util.List;
import java.util.stream.Collectors;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.orient.DatabaseInstance;

public class OrientApiKeyService
    extends ApiKeyServiceSupport
{
  private final DatabaseInstance database;

  public OrientApiKeyService(final DatabaseInstance database) {
    this.database = database;
  }

  /**
   * Creates the api_key class, unique by domain and principals, when absent.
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

  @Override
  protected List<Row> select(final String condition, final Object... args) {
    try (ODatabaseDocumentTx db = database.connect()) {
      List<ODocument> found = db.command(new OCommandSQL("SELECT FROM api_key WHERE " + condition)).execute(args);
      return found.stream().map(document -> new Row(new StandinApiKey(document.field("domain"),
          PrincipalsTypeHandler.deserialize(document.field("principals")), document.field("api_key"),
          document.<Long>field("created")), document.getIdentity())).collect(Collectors.toList());
    }
  }

  @Override
  protected void insert(final String primaryPrincipal, final String domain, final String apiKey,
                        final byte[] principals, final long created)
  {
    try (ODatabaseDocumentTx db = database.connect()) {
      new ODocument("api_key").field("primary_principal", primaryPrincipal).field("domain", domain)
          .field("api_key", apiKey).field("principals", principals).field("created", created).save();
    }
    catch (ORecordDuplicatedException e) {
      throw new DuplicateKeyException(e);
    }
  }

  @Override
  protected void delete(final Row row) {
    try (ODatabaseDocumentTx db = database.connect()) {
      db.delete((ORID) row.id);
    }
  }

  @Override
  protected void update(final Row row, final String primaryPrincipal, final byte[] principals) {
    try (ODatabaseDocumentTx db = database.connect()) {
      ODocument document = db.load((ORID) row.id);
      document.field("primary_principal", primaryPrincipal).field("principals", principals).save();
    }
  }
}
