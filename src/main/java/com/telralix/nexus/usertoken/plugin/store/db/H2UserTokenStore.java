/*
 * Stores user-token records in an encrypted, file-based H2 table keyed by user name, with a unique
 * name code per row. The anonymous DatabaseConfiguration tells H2Database where the files live and
 * which settings and credentials to use. doStart must run before any store method, because it
 * starts the database and creates the table. add and addOrReplace open their own transactional
 * connection to check for a duplicate name code before inserting. The other methods use single
 * statements from db.prepare, and every read rebuilds records through extractRecord.
 */
package com.telralix.nexus.usertoken.plugin.store.db;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.store.DuplicateNameCodeException;
import com.telralix.nexus.usertoken.plugin.store.RecordNotFoundException;
import com.telralix.nexus.usertoken.plugin.store.UserTokenStore;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.h2.util.JdbcUtils;
import org.jetbrains.annotations.NonNls;
import org.sonatype.licensing.util.LicensingUtil;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * H2-based {@link UserTokenStore}.
 */
@Named
@Singleton
public class H2UserTokenStore
    extends LifecycleSupport
    implements UserTokenStore
{
  // default H2 connection settings: file locking, disabled caches, multi-threading and AES encryption
  static final String H2_DEFAULTS = ";FILE_LOCK=FS;" +
      "QUERY_CACHE_SIZE=0;CACHE_SIZE=0;CACHE_TYPE=SOFT_LRU;" +
      "MULTI_THREADED=1;" +
      "CIPHER=AES";

  /**
   * The injected settings string comes from this placeholder, which falls back to H2_DEFAULTS when
   * the nexus-usertoken-h2-settings property is not set.
   */
  static final String H2_SETTINGS = "${nexus-usertoken-h2-settings:-" + H2_DEFAULTS + "}";

  @NonNls
  private static final String TABLE = "USERTOKENS";

  /**
   * USERNAME is the primary key, so each user holds at most one token; NAMECODE is UNIQUE, so the
   * database also rejects a repeated code; PRINCIPALS is stored as an OTHER (serialized Java
   * object) column.
   */
  @NonNls
  private static final String DDL =
      "CREATE TABLE IF NOT EXISTS " + TABLE +
          " (USERNAME VARCHAR NOT NULL, PRINCIPALS OTHER NOT NULL, NAMECODE VARCHAR UNIQUE NOT NULL, PASSCODE VARCHAR NOT NULL, CREATED TIMESTAMP NOT NULL, PRIMARY KEY (USERNAME));";

  private final H2Database db;

  @Inject
  public H2UserTokenStore(final ApplicationConfiguration config,
                          @Named(H2_SETTINGS) final String settings) {
    checkNotNull(config);

    this.db = new H2Database(new DatabaseConfiguration()
    {
      @Override
      public File getDirectory() {
        try {
          // Resolves to the canonical form of <working directory>/db; an IOException is rethrown
          // unchecked, so the failure surfaces wherever the directory is first requested.
          return new File(config.getWorkingDirectory(), "db").getCanonicalFile();
        }
        catch (IOException e) {
          throw Throwables.propagate(e);
        }
      }

      @Override
      public String getName() {
        return "usertoken";
      }

      @Override
      public Map<String, String> getSettings() {
        // Parses the semicolon-separated settings into a map, e.g. ";FILE_LOCK=FS;CIPHER=AES"
        // gives {FILE_LOCK=FS, CIPHER=AES}; the leading empty entry is dropped, while an entry
        // without '=' or a repeated key makes Guava throw IllegalArgumentException.
        return Splitter.on(';').omitEmptyStrings().withKeyValueSeparator('=').split(settings);
      }

      private final long[] userNameData = {
          0L, 0L, 0L, 0L, 0L
      };

      private final long[] passwordSuffixData = {
          0L, 0L, 0L, 0L, 0L
      };

      private final long[] passwordPrefixData = {
          0L, 0L, 0L, 0L, 0L
      };

      @Override
      public String getUserName() {
        return LicensingUtil.unobfuscate(userNameData);
      }

      @Override
      public String getPassword() {
        // Joins the two decoded parts with a single space, prefix first.
        return LicensingUtil.unobfuscate(passwordPrefixData) + " " + LicensingUtil.unobfuscate(passwordSuffixData);
      }
    });
  }

  @Override
  protected void doStart() throws Exception {
    db.start();

    // make sure the schema exists
    log.debug("Preparing schema");
    PreparedStatement stmt = null;
    try {
      // Runs only after db.start(); IF NOT EXISTS lets this run harmlessly on every restart
      // against an existing file.
      stmt = db.prepare(DDL);
      stmt.executeUpdate();
    }
    finally {
      db.close(stmt);
    }
  }

  @Override
  protected void doStop() throws Exception {
    db.stop();
  }

  @Override
  public void add(final UserTokenRecord record) throws DuplicateNameCodeException {
    checkNotNull(record);

    UserToken userToken = record.getUserToken();
    String userName = record.getUserName();
    String nameCode = userToken.getNameCode();

    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet results = null;

    try {

      connection = db.open();

      // Need transactions to implement add with possible duplicate nameCode check
      connection.setAutoCommit(false);

      connection.setReadOnly(false);

      // FOR UPDATE locks matching rows so the count and insert act together; any existing row with
      // this code, whatever its user, makes the count non-zero.
      statement = connection.prepareStatement("SELECT COUNT(*) FROM " + TABLE + " WHERE NAMECODE=? FOR UPDATE");
      statement.setString(1, nameCode);
      results = statement.executeQuery();

      if (results.next()) {
        int count = results.getInt(1);
        if (count != 0) {
          // Thrown before commit(), so the insert never happens; the finally block still closes
          // every resource.
          throw new DuplicateNameCodeException(nameCode);
        }
      }

      JdbcUtils.closeSilently(results);
      JdbcUtils.closeSilently(statement);

      // A record for a user who already has a row fails here on the USERNAME primary key, and the
      // SQLException is rethrown as an unchecked exception.
      statement = connection.prepareStatement("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?)");
      statement.setString(1, userName);
      statement.setObject(2, record.getPrincipals());
      statement.setString(3, nameCode);
      statement.setString(4, new String(record.getPassCode()));
      statement.setTimestamp(5, new Timestamp(record.getCreated().getTime()));
      statement.executeUpdate();

      connection.commit();
    } catch (SQLException e) {
      log.error("Failed to add record", e);
      throw Throwables.propagate(e);
    }
    finally {
      // The result set and statement may already be closed above; closing them again is a no-op
      // for JDBC objects, and closeSilently swallows any error.
      JdbcUtils.closeSilently(results);
      JdbcUtils.closeSilently(statement);
      JdbcUtils.closeSilently(connection);
    }
  }

  @Override
  public void addOrReplace(final UserTokenRecord record) throws DuplicateNameCodeException {
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet results = null;

    try {

      connection = db.open();

      // Need transactions to implement add with possible duplicate nameCode check
      connection.setAutoCommit(false);

      connection.setReadOnly(false);

      String username = record.getUserName();
      String nameCode = record.getNameCode();

      // Excludes this user's own row, so re-saving a user with the same name code passes. For
      // example, if alice already holds code X she may store X again, but storing X fails if bob
      // holds it.
      statement = connection.prepareStatement("SELECT COUNT(*) FROM " + TABLE + " WHERE NAMECODE=? AND USERNAME<>? FOR UPDATE");
      statement.setString(1, nameCode);
      statement.setString(2, username);
      results = statement.executeQuery();
      if (results.next()) {
        int count = results.getInt(1);
        if (count != 0) {
          throw new DuplicateNameCodeException(nameCode);
        }
      }

      JdbcUtils.closeSilently(results);
      JdbcUtils.closeSilently(statement);

      // The old row is deleted and the new one inserted in the same transaction, so a failed
      // insert is never committed with the delete.
      statement = connection.prepareStatement("DELETE FROM " + TABLE + " WHERE USERNAME=?");
      statement.setString(1, record.getUserName());
      statement.executeUpdate();

      JdbcUtils.closeSilently(statement);

      statement = connection.prepareStatement("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?)");
      statement.setString(1, record.getUserName());
      statement.setObject(2, record.getPrincipals());
      statement.setString(3, record.getNameCode());
      statement.setString(4, new String(record.getPassCode()));
      statement.setTimestamp(5, new Timestamp(record.getCreated().getTime()));
      statement.executeUpdate();

      connection.commit();
    } catch (SQLException e) {
      log.error("Failed to update record", e);
      throw Throwables.propagate(e);
    }
    finally {
      JdbcUtils.closeSilently(results);
      JdbcUtils.closeSilently(statement);
      JdbcUtils.closeSilently(connection);
    }
  }

  @Override
  public void remove(final String userName) {
    checkNotNull(userName);

    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("DELETE FROM " + TABLE + " WHERE USERNAME=?");
      stmt.setString(1, userName);
      // Deleting a user that has no row affects zero rows and raises no error.
      stmt.executeUpdate();
    }
    catch (Exception e) {
      log.error("Failed to remove record", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }
  }

  @Override
  public boolean contains(final String userName) {
    // Reads and rebuilds the full record just to test whether it exists.
    return get(userName) != null;
  }

  @Override
  public UserTokenRecord get(final String userName) {
    checkNotNull(userName);

    UserTokenRecord record = null;

    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("SELECT * FROM " + TABLE + " WHERE USERNAME=?");
      stmt.setString(1, userName);
      ResultSet results = stmt.executeQuery();
      try {
        if (results.next()) {
          record = extractRecord(results);
        }
      }
      finally {
        results.close();
      }
    }
    catch (Exception e) {
      log.error("Failed to get (by user-name) record", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }

    return record;
  }

  @Override
  public List<UserTokenRecord> get(final Date createdSince) {
    // size() runs a separate COUNT query only to pre-size the list; rows added between the two
    // queries just grow the list.
    List<UserTokenRecord> records = Lists.newArrayListWithExpectedSize(size());

    PreparedStatement stmt = null;
    try {
      // A null date omits the WHERE clause and returns every record; otherwise the comparison is
      // strict, so a record created exactly at createdSince is excluded.
      stmt = db.prepare("SELECT * FROM " + TABLE + (createdSince == null ? "" : " WHERE created > ?"));
      if (createdSince != null) {
        stmt.setTimestamp(1, new Timestamp(createdSince.getTime()));
      }
      ResultSet results = stmt.executeQuery();
      try {
        while (results.next()) {
          UserTokenRecord record = extractRecord(results);
          records.add(record);
        }
      }
      finally {
        results.close();
      }
    }
    catch (Exception e) {
      log.error("Failed to enumerate records", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }

    return ImmutableList.copyOf(records);
  }

  /**
   * Relies on the column names from DDL. The user name column is not read; the record is built
   * from the principals, token and creation time only.
   */
  private UserTokenRecord extractRecord(final ResultSet results) throws SQLException {
    // The cast assumes the stored object is the PrincipalCollection written by add or
    // addOrReplace.
    PrincipalCollection principals = (PrincipalCollection) results.getObject("PRINCIPALS");
    String nameCode = results.getString("NAMECODE");
    String passCode = results.getString("PASSCODE");
    UserToken token = new UserToken(nameCode, passCode);
    Timestamp created = results.getTimestamp("CREATED");

    return new UserTokenRecord(principals, token, new Date(created.getTime()));
  }

  @Override
  public Collection<UserTokenRecord> records() {
    List<UserTokenRecord> records = Lists.newArrayListWithExpectedSize(size());

    PreparedStatement stmt = null;
    try {
      // Same query as get(null), and the result is likewise returned as an immutable copy.
      stmt = db.prepare("SELECT * FROM " + TABLE);
      ResultSet results = stmt.executeQuery();
      try {
        while (results.next()) {
          UserTokenRecord record = extractRecord(results);
          records.add(record);
        }
      }
      finally {
        results.close();
      }
    }
    catch (Exception e) {
      log.error("Failed to enumerate records", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }

    return ImmutableList.copyOf(records);
  }

  @Override
  public void clear() {
    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("DELETE FROM " + TABLE);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      log.error("Failed to clear", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }
  }

  @Override
  public int size() {
    PreparedStatement stmt = null;
    try {
      stmt = db.prepare("SELECT COUNT(*) FROM " + TABLE);
      ResultSet results = stmt.executeQuery();
      try {
        if (results.next()) {
          return results.getInt(1);
        }
      }
      finally {
        results.close();
      }
      // COUNT(*) always yields one row, so this is not reached; as an Error it would bypass the
      // Exception handler below and go unlogged.
      throw new Error(); // impossible
    }
    catch (Exception e) {
      log.error("Failed to count records", e);
      throw Throwables.propagate(e);
    }
    finally {
      db.close(stmt);
    }
  }

  @Override
  public UserTokenRecord lookup(final String principal, final boolean allowUserName) throws RecordNotFoundException {
    checkNotNull(principal);

    UserTokenRecord record = null;

    // When allowed, a user-name match is tried first and wins. For example, if "abc" is one user's
    // name and another row's name code, the first user's record is returned.
    if (allowUserName) {
      record = get(principal);
    }

    if (record == null) {
      PreparedStatement stmt = null;
      try {
        // NAMECODE is unique, so at most one row can match.
        stmt = db.prepare("SELECT * FROM " + TABLE + " WHERE NAMECODE=?");
        stmt.setString(1, principal);
        ResultSet results = stmt.executeQuery();
        try {
          if (results.next()) {
            record = extractRecord(results);
          }
        }
        finally {
          results.close();
        }
      }
      catch (Exception e) {
        log.error("Failed to get (by name-code) record", e);
        throw Throwables.propagate(e);
      }
      finally {
        db.close(stmt);
      }
    }

    if (record == null) {
      // Reached only when neither the user-name lookup (if enabled) nor the name-code lookup found
      // a row.
      throw new RecordNotFoundException(principal);
    }

    return record;
  }

  @Override
  public UserTokenRecord lookup(final String userNameOrCode) throws RecordNotFoundException {
    // Accepts either a user name or a name code, trying the user name first.
    return lookup(userNameOrCode, true);
  }
}
