/*
 * Upgrades the user token model from 1.3 to 1.4 by copying user tokens into the api key store.
 * apply stops early if any api key row already has the User-Token-Realm domain. Otherwise it reads
 * local user ids and deletes tokens whose name several local users share once lowercased. It then
 * restores each remaining local user's original case on its token and inserts one api key row per
 * token. Each step runs in its own callback on the security database, and the case step shrinks
 * the shared local id list in place. A duplicate insert keeps whichever row was created later.
 */
package com.telralix.nexus.usertoken.plugin.upgrade;

import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocument;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.legacy.store.internal.orient.OrientUserTokenRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.common.upgrade.Dependencies;
import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;
import org.sonatype.nexus.orient.OClassNameBuilder;

/**
 * Fixes the case of user token usernames for local users and moves user tokens into the api key store.
 */
@Named
@Singleton
@Upgrades(model = UserTokenModel.NAME, from = "1.3", to = "1.4")
@Dependencies({
    @DependsOn(model = "security", version = "1.3", checkpoint = true),
    @DependsOn(model = "api_key", version = "1.1", checkpoint = true)})
public class UserTokenUpgrade_1_4
    extends DatabaseUpgradeSupport
{

  private static final String P_USERNAME = "username";

  private static final String P_NAMECODE = "namecode";

  private static final String P_PASSCODE = "passcode";

  private static final String P_PRINCIPALS = "principals";

  private static final String P_CREATED = "created";

  private static final String LOCAL_USER_SOURCE = "default";

  private static final String DB_USERTOKEN_CLASS = new OClassNameBuilder()
      .prefix(UserTokenModel.NAME)
      .type("record").build();

  private static final String DB_USER_ROLE_CLASS = new OClassNameBuilder().type("user_role_mapping").build();

  private static final String DB_API_KEY_CLASS = new OClassNameBuilder().type("api_key").build();

  // Local users are the user-role mappings whose source is default; the source is written into the
  // SQL text rather than bound.
  private static final String QUERY_GET_LOCAL_USERS = String
      .format("SELECT userId FROM %s WHERE source = '%s'", DB_USER_ROLE_CLASS, LOCAL_USER_SOURCE);

  private static final String QUERY_GET_USERNAMES_FROM_USER_TOKENS = String
      .format("SELECT username FROM %s ORDER BY created DESC", DB_USERTOKEN_CLASS);

  private static final String QUERY_UPDATE_USERNAMES = String
      .format("UPDATE %s SET username = ? WHERE username = ?", DB_USERTOKEN_CLASS);

  private static final String QUERY_INSERT_API_KEY_RECORD = String
      .format("INSERT INTO %s (primary_principal, domain, api_key, principals, created) VALUES(?, ?, ?, ?, ?)", DB_API_KEY_CLASS);

  private static final String QUERY_GET_ALL_USER_TOKEN_RECORDS = String
      .format("SELECT FROM %s", DB_USERTOKEN_CLASS);

  private static final String QUERY_DELETE_USERTOKEN_BY_USERNAME = String
      .format("DELETE FROM %s WHERE username = ?", DB_USERTOKEN_CLASS);

  private static final String QUERY_FIND_MIGRATED = String
      .format("SELECT FROM %s WHERE domain = ?", DB_API_KEY_CLASS);

  // The record id is bound as the query target, so this loads the record that id points to.
  private static final String QUERY_FIND_DOCUMENT_BY_RID = "SELECT FROM ?";

  private final Provider<DatabaseInstance> securityDatabaseInstance;

  @Inject
  public UserTokenUpgrade_1_4(@Named("security") final Provider<DatabaseInstance> securityDatabaseInstance) {
    this.securityDatabaseInstance = Preconditions.checkNotNull(securityDatabaseInstance);
  }

  @Override
  public void apply()
      throws Exception
  {
    if (hasMigratedTokens()) {
      log.info("Migration of user tokens already completed. Skipping");
      return;
    }
    final List<String> localUsers = detectLocalUsers();
    removeProblematicUserTokens(localUsers);
    updateUserTokenWithCorrectUserNames(localUsers);
    migrateUserTokensToApiKey();
  }

  private boolean hasMigratedTokens() {
    // A one-element array carries the result out of the lambda, which can only capture effectively
    // final locals.
    final boolean[] migrated = new boolean[1];
    withDatabaseAndClass(securityDatabaseInstance, DB_USERTOKEN_CLASS, (db, type) -> {
      List<ODocument> documents = db.command(new OCommandSQL(QUERY_FIND_MIGRATED)).execute("User-Token-Realm");
      // Any api key row in the User-Token-Realm domain counts as a finished migration, so
      // rerunning the upgrade changes nothing.
      migrated[0] = !documents.isEmpty();
    });
    return migrated[0];
  }

  private List<String> detectLocalUsers() {
    final List<String> ids = new ArrayList<>();
    withDatabaseAndClass(securityDatabaseInstance, DB_USER_ROLE_CLASS, (db, type) -> {
      List<String> userIds = execute(db, QUERY_GET_LOCAL_USERS, "userId");
      log.debug("Detected local realm users: {}", userIds);
      ids.addAll(userIds);
    });
    return ids;
  }

  private void removeProblematicUserTokens(final List<String> localUserIds) {
    withDatabaseAndClass(securityDatabaseInstance, DB_USERTOKEN_CLASS, (db, type) -> {
      final List<String> lowerCaseIds = localUserIds.stream()
          .map(String::toLowerCase).collect(Collectors.toList());
      // Counts local ids per lowercase form and keeps the forms seen more than once; e.g. ids Bob
      // and BOB both map to bob, so the token stored under bob is deleted since two local users
      // map to it.
      final Set<String> duplicates = lowerCaseIds.stream()
          .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
          .entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey)
          .collect(Collectors.toSet());
      duplicates.forEach(username -> {
        // Deletes by exact match on the lowercase name, which is the form the 1.1 upgrade left
        // usernames in.
        int deleted =
            db.command(new OCommandSQL(QUERY_DELETE_USERTOKEN_BY_USERNAME)).execute(username);
        if (deleted > 0) {
          log.info("Invalidated user token for {}", username);
        }
      });
    });
  }

  private void updateUserTokenWithCorrectUserNames(final List<String> localUserIds) {
    withDatabaseAndClass(securityDatabaseInstance, DB_USERTOKEN_CLASS, (db, type) -> {
      final List<String> usernamesFromTokens = execute(db, QUERY_GET_USERNAMES_FROM_USER_TOKENS, P_USERNAME);
      // Mutates the caller's list: ids already stored exactly on some token are removed, leaving
      // only those whose tokens carry a different case.
      localUserIds.removeAll(usernamesFromTokens);
      localUserIds.forEach(username -> {
        int updated =
            db.command(new OCommandSQL(QUERY_UPDATE_USERNAMES)).execute(username, username.toLowerCase());
        if (updated > 0) {
          log.info("User token for {} updated to use case sensitive username", username);
        }
      });
    });
  }

  private void migrateUserTokensToApiKey() {
    withDatabaseAndClass(securityDatabaseInstance, DB_USERTOKEN_CLASS, (db, type) -> {
      final List<ODocument> documents =
          db.command(new OCommandSQL(QUERY_GET_ALL_USER_TOKEN_RECORDS)).execute();
      // Each token document is rebuilt into a record, which deserializes its principals, before
      // the insert is attempted.
      documents.forEach(document -> {
        final String username = document.field(P_USERNAME);
        final OrientUserTokenRecord userTokenRecord = extractUserTokenRecord(document);
        log.debug("Migrating user token for {}", username);
        try {
          final ODocument createdDocument = createApiKeyRecord(db, username, userTokenRecord);
          if (createdDocument != null) {
            log.info("User token for {} migrated from {} to {}", username, DB_USERTOKEN_CLASS, DB_API_KEY_CLASS);
          }
        }
        catch (ORecordDuplicatedException e) {
          if (log.isDebugEnabled()) {
            log.debug("Error inserting duplicate user-token record", e);
          }
          // A duplicate insert reports the id of the existing api key row, which is then compared
          // with this token by created time.
          updateApiKeyIfNeeded(db, e.getRid(), userTokenRecord, username);
        }
      });
    });
  }

  private void updateApiKeyIfNeeded(
      final ODatabaseDocumentTx db,
      final ORID rid,
      final OrientUserTokenRecord userTokenRecord,
      final String username)
  {
    final List<ODocument> apiKeys =
        db.command(new OCommandSQL(QUERY_FIND_DOCUMENT_BY_RID)).execute(rid);
    // Only the first record matched by the id is examined; an empty result leaves the existing row
    // untouched.
    apiKeys.stream().findFirst().ifPresent(apiKeyDoc -> {
      OffsetDateTime apiKeyCreated = extractApiCreated(apiKeyDoc);
      OffsetDateTime userTokenCreated = convertToOffsetDateTime(userTokenRecord.getCreated());
      // Both times are in UTC, so they compare directly; e.g. a token created at epoch 2000 ms
      // against a row created at 1500 ms deletes the row and inserts the token in its place, while
      // tokens created at the same time or earlier are skipped.
      if (apiKeyCreated != null && userTokenCreated.isAfter(apiKeyCreated)) {
        apiKeyDoc.delete();
        final ODocument apiKeyRecord = createApiKeyRecord(db, username, userTokenRecord);
        if (apiKeyRecord != null) {
          log.info("User token for {} migrated from {} to {}", username, DB_USERTOKEN_CLASS, DB_API_KEY_CLASS);
        }
      }
      else {
        log.info("Skipping {} migration cause the same record already migrated", userTokenRecord);
      }
    });
  }

  // Turns a java.util.Date into an OffsetDateTime at UTC through its Instant, matching the offset
  // used for stored api key times.
  private OffsetDateTime convertToOffsetDateTime(final Date date) {
    GregorianCalendar gregorianCalendar = new GregorianCalendar();
    gregorianCalendar.setTime(date);
    Instant instant = gregorianCalendar.toInstant();
    ZoneId zoneId = ZoneId.of("UTC");
    return instant.atZone(zoneId).toOffsetDateTime();
  }

  // Reads the api key row's created field as epoch milliseconds, the form createApiKeyRecord
  // writes.
  private OffsetDateTime extractApiCreated(final ODocument document) {
    Long createdTimestamp = document.field(P_CREATED, OType.LONG);
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneOffset.UTC);
  }

  // Inserts an api key row keyed by username in the User-Token-Realm domain. It stores the
  // rendered token as the key, the principals as serialized bytes and the creation time as epoch
  // milliseconds. An insert that duplicates an existing row surfaces as
  // ORecordDuplicatedException, which migrateUserTokensToApiKey catches.
  private static ODocument createApiKeyRecord(
      final ODatabaseDocumentTx db,
      final String username,
      final OrientUserTokenRecord userTokenRecord)
  {
    return db.command(new OCommandSQL(
        QUERY_INSERT_API_KEY_RECORD))
        .execute(
            username,
            "User-Token-Realm",
            userTokenRecord.getUserToken().render(),
            serializePrincipals(userTokenRecord.getPrincipals()),
            userTokenRecord.getCreated().toInstant().toEpochMilli());
  }

  // Rebuilds the legacy token record from the document's namecode, passcode, created date and
  // Java-serialized principals.
  private OrientUserTokenRecord extractUserTokenRecord(final ODocument userTokenDocument) {
    final PrincipalCollection principals = deserializePrincipals(userTokenDocument.field(P_PRINCIPALS));
    final String nameCode = userTokenDocument.field(P_NAMECODE);
    final String passCode = userTokenDocument.field(P_PASSCODE);
    final UserToken token = new UserToken(nameCode, passCode);
    final Date created = userTokenDocument.field(P_CREATED);
    return new OrientUserTokenRecord(principals, token, created);
  }

  // Runs the query with positional arguments and returns one field of each result as a String.
  private static List<String> execute(final ODatabaseDocument db, final String query, final String field,
                                      final Object... args) {
    List<ODocument> nameDocuments = db.command(new OCommandSQL(query)).execute(args);
    return nameDocuments.stream().map(o -> (String) o.field(field, String.class)).collect(Collectors.toList());
  }

  // Reads the principals back with Java object deserialization; IO or missing-class failures are
  // rethrown unchecked so they can escape the lambdas that call this.
  private static PrincipalCollection deserializePrincipals(final byte[] bytes) {
    try (ByteArrayInputStream buff = new ByteArrayInputStream(bytes)) {
      return (PrincipalCollection) new ObjectInputStream(buff).readObject();
    }
    catch (IOException | ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  private static byte[] serializePrincipals(final PrincipalCollection object) {
    try (ByteArrayOutputStream buff = new ByteArrayOutputStream()) {
      ObjectOutputStream out = new ObjectOutputStream(buff);
      out.writeObject(object);
      // Closing the object stream flushes its buffered data into buff before the bytes are copied;
      // without it the array could be incomplete.
      out.close();
      return buff.toByteArray();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
