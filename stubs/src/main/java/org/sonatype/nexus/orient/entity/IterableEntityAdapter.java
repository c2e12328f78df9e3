/*
 * Stand-in for the host's API (the repository manager cannot be had here): maps entities to the documents of one OrientDB class.
 */
package org.sonatype.nexus.orient.entity;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.impl.ODocument;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.AbstractEntity;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class IterableEntityAdapter<T extends AbstractEntity>
    extends ComponentSupport
{
  private final String typeName;

  protected IterableEntityAdapter(final String typeName) {
    this.typeName = checkNotNull(typeName);
  }

  public String getTypeName() {
    return typeName;
  }

  /**
   * Creates the class, with what defineType adds, when it does not exist.
   */
  public void register(final ODatabaseDocumentTx db) {
    OSchema schema = db.getMetadata().getSchema();
    if (!schema.existsClass(typeName)) {
      defineType(db, schema.createClass(typeName));
      log.debug("Created schema type: {}", typeName);
    }
  }

  protected void defineType(final ODatabaseDocumentTx db, final OClass type) {
    defineType(type);
  }

  protected abstract void defineType(OClass type);

  /**
   * The stand-in security database has no encryption key, so records are stored as they are.
   */
  protected void enableRecordEncryption(final ODatabaseDocumentTx db, final OClass type) {
    log.debug("Record encryption is not available for: {}", type.getName());
  }

  protected abstract T newEntity();

  protected abstract void readFields(ODocument document, T entity);

  protected abstract void writeFields(ODocument document, T entity);

  public T readEntity(final OIdentifiable identifiable) {
    ODocument document = identifiable.getRecord();
    T entity = newEntity();
    readFields(document, entity);
    attachMetadata(entity, document);
    return entity;
  }

  /**
   * Only the record id is kept as metadata here, whereas the library wraps the document in a
   * metadata object, so editEntity and deleteEntity find the record again by that id.
   */
  protected void attachMetadata(final T entity, final ODocument document) {
    entity.setEntityMetadata(document.getIdentity());
  }

  public ODocument addEntity(final ODatabaseDocumentTx db, final T entity) {
    ODocument document = new ODocument(typeName);
    writeFields(document, entity);
    db.save(document);
    attachMetadata(entity, document);
    return document;
  }

  public ODocument editEntity(final ODatabaseDocumentTx db, final T entity) {
    ODocument document = db.load(recordId(entity));
    checkState(document != null, "Missing record of: %s", entity);
    writeFields(document, entity);
    db.save(document);
    return document;
  }

  public void deleteEntity(final ODatabaseDocumentTx db, final T entity) {
    db.delete(recordId(entity));
  }

  private ORID recordId(final T entity) {
    Object metadata = entity.getEntityMetadata();
    checkState(metadata instanceof ORID, "Entity was not read from the database: %s", entity);
    return (ORID) metadata;
  }
}
