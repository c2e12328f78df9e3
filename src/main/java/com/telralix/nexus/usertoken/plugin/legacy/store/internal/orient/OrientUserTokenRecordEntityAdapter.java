/*
 * Maps user token records to and from OrientDB documents of one class and runs the queries the
 * store needs. Each document holds the username, name code, pass code and creation date, plus the
 * principals as Java-serialized bytes. Reads rebuild a record from those fields, and writes
 * flatten it back. Lookups by user fetch every document stored under that username and then filter
 * in memory by realm, since realm names exist only inside the serialized principals. Deletions
 * either go through shared delete actions or delete the matched documents directly.
 */
package com.telralix.nexus.usertoken.plugin.legacy.store.internal.orient;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.telralix.nexus.usertoken.plugin.UserToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;
import org.sonatype.nexus.orient.entity.action.DeleteEntitiesAction;
import org.sonatype.nexus.orient.entity.action.DeleteEntityByPropertyAction;
import org.sonatype.nexus.security.NexusSimplePrincipalCollection;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class OrientUserTokenRecordEntityAdapter
    extends IterableEntityAdapter<OrientUserTokenRecord>
{
  /**
   * OrientDB class name for the records, built from a usertoken prefix and a record type; both
   * index names below are derived from it, so changing it renames them too.
   */
  private static final String DB_CLASS = new OClassNameBuilder()
      .prefix("usertoken")
      .type("record").build();

  private static final String P_USERNAME = "username";

  private static final String P_PRINCIPALS = "principals";

  private static final String P_NAMECODE = "namecode";

  private static final String P_PASSCODE = "passcode";

  private static final String P_CREATED = "created";

  /**
   * Not a stored field: it names the parameter that the expiry query binds, and getByExpiration
   * uses the same constant as its map key so the two stay in step.
   */
  private static final String P_EXPIRED_TIME = "expired";

  private static final String I_USERNAME = new OIndexNameBuilder()
      .type(DB_CLASS)
      .property(P_USERNAME)
      .build();

  private static final String I_NAMECODE = new OIndexNameBuilder()
      .type(DB_CLASS)
      .property(P_NAMECODE)
      .build();

  /**
   * Both actions are built with this adapter, so they act on this class; the name code action
   * matches on the namecode property.
   */
  private final DeleteEntitiesAction deleteAll = new DeleteEntitiesAction(this);

  private final DeleteEntityByPropertyAction deleteByNameCode = new DeleteEntityByPropertyAction(this,
      P_NAMECODE);

  public OrientUserTokenRecordEntityAdapter() {
    super(DB_CLASS);
  }

  /**
   * Lets the superclass define the type, then enables record encryption for the class.
   */
  @Override
  protected void defineType(final ODatabaseDocumentTx db, final OClass type) {
    super.defineType(db, type);
    enableRecordEncryption(db, type);
  }

  /**
   * The username index is non-unique because one user can hold records for several realms. The
   * unique namecode index makes OrientDB reject a second record with the same name code, and the
   * store reports that as a duplicate token.
   */
  protected void defineType(final OClass type) {
    type.createProperty(P_USERNAME, OType.STRING);
    type.createProperty(P_NAMECODE, OType.STRING);
    type.createIndex(I_USERNAME, OClass.INDEX_TYPE.NOTUNIQUE, P_USERNAME);
    type.createIndex(I_NAMECODE, OClass.INDEX_TYPE.UNIQUE, P_NAMECODE);
  }

  @Override
  protected OrientUserTokenRecord newEntity() {
    // Not used since readEntity is overridden
    throw new UnsupportedOperationException();
  }

  @Override
  protected void readFields(final ODocument document, final OrientUserTokenRecord entity) {
    // Not used since readEntity is overridden
    throw new UnsupportedOperationException();
  }

  /**
   * Builds the record directly through its constructor, so a document without a created date makes
   * the constructor's null check throw. attachMetadata ties the new object to the stored document;
   * the store later edits and deletes records obtained this way.
   */
  @Override
  public OrientUserTokenRecord readEntity(final OIdentifiable identifiable) {
    ODocument document = identifiable.getRecord();

    // Reading the principals back through Java serialization needs their classes on the classpath.
    PrincipalCollection principals = deserialize(document.field(P_PRINCIPALS));

    String nameCode = document.field(P_NAMECODE);
    String passCode = document.field(P_PASSCODE);
    UserToken token = new UserToken(nameCode, passCode);

    Date created = document.field(P_CREATED);

    OrientUserTokenRecord entity = new OrientUserTokenRecord(principals, token, created);
    attachMetadata(entity, document);
    return entity;
  }

  /**
   * Every field is written on each save. The username is derived from the principals and stored
   * only so lookups by name can use its index; readEntity never reads it back.
   */
  @Override
  protected void writeFields(final ODocument document, final OrientUserTokenRecord entity) {
    document.field(P_PRINCIPALS, serialize(entity.getPrincipals()));
    document.field(P_USERNAME, entity.getUserName());
    document.field(P_NAMECODE, entity.getNameCode());
    // Stored as a String, which readEntity passes straight to the UserToken constructor.
    document.field(P_PASSCODE, new String(entity.getPassCode()));
    document.field(P_CREATED, entity.getCreated());
  }

  private static final String COUNT_QUERY = String.format(
      "SELECT COUNT(*) FROM %s",
      DB_CLASS
  );

  /**
   * The COUNT(*) query yields a single row whose projected column is named COUNT, which is why
   * that field is read.
   */
  public long count(final ODatabaseDocumentTx db) {
    checkNotNull(db);

    List<ODocument> result = db.command(new OSQLSynchQuery<>(COUNT_QUERY)).execute();
    return result.get(0).field("COUNT");
  }

  /**
   * Loads and decodes every record for the username, and answers true as soon as one of them lists
   * the realm among its principals' realm names.
   */
  public boolean contains(final ODatabaseDocumentTx db, final String username, final String realm) {
    List<ODocument> result = db.command(new OSQLSynchQuery<>(GET_USERNAME_QUERY)).execute(username);
    List<OrientUserTokenRecord> tokens = result.stream().map(this::readEntity).collect(Collectors.toList());

    return tokens.stream().anyMatch(token -> token.getPrincipals().getRealmNames().contains(realm));
  }

  private static final String GET_USERNAME_QUERY = String.format(
      "SELECT FROM %s WHERE %s = ?",
      DB_CLASS,
      P_USERNAME
  );

  private static final String GET_NAMECODE_QUERY = String.format(
      "SELECT FROM %s WHERE %s = ?",
      DB_CLASS,
      P_NAMECODE
  );

  private static final String GET_QUERY_ORDERED_BY_DATE = String.format(
      "SELECT FROM %s ORDER BY %s",
      DB_CLASS,
      P_CREATED
  );

  /**
   * The comparison is strictly greater-than, so a record created exactly at createdSince is left
   * out.
   */
  private static final String GET_BY_CREATED_DATE_QUERY_ORDERED_BY_DATE = String.format(
      "SELECT FROM %s WHERE %s > ? ORDER BY %s",
      DB_CLASS,
      P_CREATED,
      P_CREATED
  );

  /**
   * Matches records created strictly before the bound expiry value, so a record created exactly at
   * that instant is kept.
   */
  private static final String EXPIRED_QUERY_STRING = String.format(
      "SELECT FROM %s WHERE %s < :" + P_EXPIRED_TIME,
      DB_CLASS,
      P_CREATED
  );

  /**
   * Returns the first record, in query result order, whose principals list the realm. Any further
   * matches are ignored, and if nothing matches the result is null.
   */
  public @Nullable OrientUserTokenRecord get(final ODatabaseDocumentTx db,
                                             final String userName,
                                             final String realm)
  {
    List<OrientUserTokenRecord> tokens = getUserTokensFromUserName(db, userName);

    Optional<OrientUserTokenRecord> tokenResult = tokens.stream()
        .filter(token -> token.getPrincipals().getRealmNames().contains(realm))
        .findFirst();

    return tokenResult.isPresent() ? tokenResult.get() : null;
  }

  /**
   * A record matches when its realm names share at least one entry with the set. For example,
   * realms {A, B} match a record whose principals list {B, C}, while an empty set never matches
   * because disjoint reports true for it.
   */
  public @Nullable OrientUserTokenRecord get(final ODatabaseDocumentTx db,
                                             final String userName,
                                             final Set<String> realms)
  {
    List<OrientUserTokenRecord> tokens = getUserTokensFromUserName(db, userName);

    for (OrientUserTokenRecord token : tokens) {
      if (!Collections.disjoint(token.getPrincipals().getRealmNames(), realms)) {
        return token;
      }
    }
    return null;
  }

  /**
   * Shared by both realm lookups: it loads and decodes every record stored under exactly this
   * username.
   */
  private List<OrientUserTokenRecord> getUserTokensFromUserName(final ODatabaseDocumentTx db,
                                                                final String userName)
  {
    checkNotNull(db);
    checkNotNull(userName);

    List<ODocument> result = db.command(new OSQLSynchQuery<>(GET_USERNAME_QUERY)).execute(userName);
    return result.stream().map(this::readEntity).collect(Collectors.toList());
  }

  /**
   * The unique namecode index allows at most one matching document; a null or empty result gives
   * null.
   */
  @Nullable
  public OrientUserTokenRecord get(final ODatabaseDocumentTx db, final String nameCode) {
    checkNotNull(db);
    checkNotNull(nameCode);

    List<ODocument> result = db.command(new OSQLSynchQuery<>(GET_NAMECODE_QUERY)).execute(nameCode);
    return result != null && !result.isEmpty() ? readEntity(result.get(0)) : null;
  }

  /**
   * A null createdSince selects every record; otherwise only records created after it are
   * selected, and both queries sort by creation date. The returned iterator decodes lazily, so it
   * has to be consumed while the database connection is still open.
   */
  public Iterator<OrientUserTokenRecord> get(final ODatabaseDocumentTx db, final Date createdSince) {
    checkNotNull(db);

    String queryString = createdSince == null ? GET_QUERY_ORDERED_BY_DATE : GET_BY_CREATED_DATE_QUERY_ORDERED_BY_DATE;

    // The argument is passed even when it is null; the unfiltered query has no placeholder for it.
    List<ODocument> result = db.command(new OSQLSynchQuery<>(queryString)).execute(createdSince);

    if (result != null) {
      return Iterators.transform(result.iterator(), document -> readEntity(document));
    }
    return Collections.emptyIterator();
  }

  /**
   * Browses the whole class instead of querying, and decodes each document only as the iterator
   * advances.
   */
  public Iterator<OrientUserTokenRecord> getAll(final ODatabaseDocumentTx db) {
    checkNotNull(db);

    return Iterators.transform(db.browseClass(DB_CLASS).iterator(), new Function<ODocument, OrientUserTokenRecord>()
    {
      @Override
      public OrientUserTokenRecord apply(final ODocument input) {
        return readEntity(input);
      }
    });
  }

  /**
   * Any failure, such as corrupt bytes or a class that cannot be found, is rethrown unchecked:
   * runtime exceptions as they are, checked ones wrapped in RuntimeException.
   */
  private static PrincipalCollection deserialize(final byte[] bytes) {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      return (PrincipalCollection) in.readObject();
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * A NexusSimplePrincipalCollection is rebuilt as a plain Shiro SimplePrincipalCollection that
   * holds only the principals of its own realm. The stored bytes therefore name only the Shiro
   * class, and principals from other realms are dropped. Any other collection is written as it is.
   */
  private static byte[] serialize(final PrincipalCollection object) {
    PrincipalCollection objectToSerialize = object;
    try {
      if (object instanceof NexusSimplePrincipalCollection) {
        NexusSimplePrincipalCollection nexusSimplePrincipalCollection = (NexusSimplePrincipalCollection) object;
        String realm = nexusSimplePrincipalCollection.getRealmName();
        objectToSerialize = new SimplePrincipalCollection(nexusSimplePrincipalCollection.fromRealm(realm), realm);
      }

      ByteArrayOutputStream buff = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(buff);
      out.writeObject(objectToSerialize);
      // Closing flushes the object stream's internal buffer into buff, so the bytes must be taken
      // only after this call.
      out.close();
      return buff.toByteArray();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void deleteAll(final ODatabaseDocumentTx db) {
    deleteAll.execute(db);
  }

  /**
   * Stops at the first document for the username whose principals list the realm, deletes it and
   * returns true. Later matches are kept, and false means nothing matched.
   */
  public boolean deleteByUserNameAndRealm(final ODatabaseDocumentTx db, final String userName, final String realm) {
    List<ODocument> results = db.command(new OSQLSynchQuery<>(GET_USERNAME_QUERY)).execute(userName);
    for (ODocument result : results) {
      if (readEntity(result).getPrincipals().getRealmNames().contains(realm)) {
        result.delete();
        return true;
      }
    }
    return false;
  }

  /**
   * Works like the single-realm form, but a document matches when its realm names share any entry
   * with the set; an empty set matches nothing.
   */
  public boolean deleteByUserNameAndRealm(final ODatabaseDocumentTx db,
                                          final String userName,
                                          final Set<String> realms)
  {
    List<ODocument> results = db.command(new OSQLSynchQuery<>(GET_USERNAME_QUERY)).execute(userName);
    for (ODocument result : results) {
      if (!Collections.disjoint(readEntity(result).getPrincipals().getRealmNames(), realms)) {
        result.delete();
        return true;
      }
    }
    return false;
  }

  /**
   * Deletes every document stored under the username, whatever its realm, without decoding them;
   * returns true if at least one was deleted.
   */
  public boolean deleteByUserName(final ODatabaseDocumentTx db, final String userName) {
    List<ODocument> results = db.command(new OSQLSynchQuery<>(GET_USERNAME_QUERY)).execute(userName);
    boolean atLeastOneDeleted = false;
    for (ODocument result : results) {
      result.delete();
      atLeastOneDeleted = true;
    }
    return atLeastOneDeleted;
  }

  public boolean deleteByNameCode(final ODatabaseDocumentTx db, final String nameCode) {
    return deleteByNameCode.execute(db, nameCode);
  }

  /**
   * Returns a fully read list, not a lazy view, so callers can delete entries while iterating over
   * it.
   */
  public Iterable<OrientUserTokenRecord> getByExpiration(final ODatabaseDocumentTx db,
                                                         final OffsetDateTime expiration)
  {
    // The expiration is converted to epoch milliseconds, so its offset does not matter: one
    // instant written at +00:00 or at +02:00 gives the same bound.
    Map<String, Long> parameters = ImmutableMap.of(P_EXPIRED_TIME, expiration.toInstant().toEpochMilli());

    List<ODocument> result = db.command(new OSQLSynchQuery<>(EXPIRED_QUERY_STRING)).execute(parameters);

    if (result != null) {
      return result.stream()
          .map(this::readEntity)
          .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

}
