/*
 * Runs the token store on an embedded H2 database behind a pool of at most eight connections.
 * doStart opens the pool once. If the file is locked, it backs up the data and lock files and
 * retries. If opening still fails, it moves the data file aside and starts on an empty database.
 * After start, open hands out pooled connections, and prepare returns a statement on its own
 * connection, which callers release through close. doStop disposes the pool and unloads the
 * driver.
 */
package com.telralix.nexus.usertoken.plugin.store.db;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.Driver;
import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.util.JdbcUtils;
import org.sonatype.nexus.util.file.DirSupport;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

/**
 * {@link Database} H2 implementation.
 */
public class H2Database
    extends LifecycleSupport
    implements Database
{
  private final DatabaseConfiguration config;

  /**
   * Null until doStart succeeds and again after doStop; doStart returns early when it is already
   * set.
   */
  private JdbcConnectionPool pool;

  public H2Database(final DatabaseConfiguration config) {
    this.config = Preconditions.checkNotNull(config);
  }

  protected void doStart() throws Exception {
    if (null != pool) {
      return;
    }

    File workDir = config.getDirectory().getAbsoluteFile();
    DirSupport.mkdir(workDir.toPath());

    // create database from work dir
    String database = new File(workDir, config.getName()).getAbsolutePath();
    log.debug("Database: {}", database);

    File databaseFile = new File(database + ".h2.db");

    try {
      try {
        pool = open(database, config);
      }
      catch (final SQLException e) {
        // check if the database is locked
        if (e.getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1 || Strings.nullToEmpty(e.getMessage()).contains("Database may be already in use")) {
          log.warn("Database locked, is another instance of Nexus running? ({})", e.getMessage());

          // backup the database file in case of corruption
          File backup = new File(workDir, config.getName() + ".backup." + System.currentTimeMillis());
          // Moving and then copying keeps a file under the original name for the retry and leaves
          // a snapshot, for example tokens.backup.<millis> for a database named tokens.
          if (databaseFile.exists()) {
            log.info("Backing up locked database to {} to limit potential corruption", backup);
            Files.move(databaseFile, backup);
            Files.copy(backup, databaseFile);
          }

          // backup the lock file
          File lockFile = new File(database + ".lock.db");
          // The lock file is moved aside to the backup name plus .lock, so the retry does not find
          // it.
          if (lockFile.exists()) {
            Files.move(lockFile, new File(backup.getPath() + ".lock"));
          }

          // re-open the database with the locks, etc cleared out
          pool = open(database, config);
        }
        else {
          // Other SQL errors, and any SQL error from the retry above, fall through to the
          // corrupt-database handler.
          throw e;
        }
      }
    }
    catch (final SQLException e) {
      log.warn("Database corrupt, starting with empty {} DB ({})", config.getName(), e.getMessage());

      try {
        // backup corrupt file
        File backup = new File(workDir, config.getName() + ".corrupt." + System.currentTimeMillis());
        log.info("Moving corrupt database to {}", backup);
        // If this move or the fresh open fails, the original SQL error is rethrown, wrapped.
        Files.move(databaseFile, backup);

        // create new database
        pool = open(database, config);
      }
      catch (final Exception ignore) {
        throw new Exception("Problem rebooting " + config.getName() + " DB", e);
      }
    }
    catch (final Exception e) {
      throw new Exception("Problem starting " + config.getName() + " DB", e);
    }
  }

  @Override
  public boolean isStarted() {
    return super.isStarted();
  }

  private JdbcConnectionPool open(final String database, final DatabaseConfiguration config)
      throws Exception
  {
    JdbcConnectionPool pool = null;
    try {
      // ensure the driver is loaded
      Driver.load();

      String settings = SettingsBuilder.render(config.getSettings());
      // The URL is the absolute database path, then a semicolon, then the rendered settings.
      String url = "jdbc:h2:" + database + ";" + settings;

      // Create a single connection to ensure DB is created if needed, make sure to close it properly
      Connection conn = null;
      log.debug("Opening database URL: {}", url);
      try {
        // This throwaway connection makes H2 create the database if needed and surfaces open
        // errors before the pool exists.
        conn = DriverManager.getConnection(url, config.getUserName(), config.getPassword());
      }
      finally {
        JdbcUtils.closeSilently(conn);
      }

      // create the connection pool
      pool = JdbcConnectionPool.create(url, config.getUserName(), config.getPassword());
      pool.setMaxConnections(8);

      return pool;
    }
    catch (final Exception e) {
      if (null != pool) {
        pool.dispose();
      }
      throw e;
    }
  }

  protected void doStop() throws Exception {
    if (null != pool) {
      try {
        pool.dispose();
      }
      finally {
        pool = null;
        // Runs even if dispose throws, so the field is cleared and a later start opens a new pool.
        Driver.unload();
      }
    }
  }

  @Override
  public Connection open() throws SQLException {
    ensureStarted();
    return pool.getConnection();
  }

  @Override
  public PreparedStatement prepare(final String sql) {
    ensureStarted();
    log.trace("Prepare: {}", sql);

    // The prefix test is case-sensitive, so a lowercase select is treated as a write.
    boolean readOnly = sql.startsWith("SELECT");

    Connection conn = null;
    try {
      conn = pool.getConnection();
      conn.setReadOnly(readOnly);
      // Read-only connections get auto-commit off, and writing ones get auto-commit on.
      conn.setAutoCommit(!readOnly);
      return conn.prepareStatement(sql);
    }
    catch (final NullPointerException e) {
      JdbcUtils.closeSilently(conn);
      throw new IllegalStateException("Connection is closed");
    }
    catch (final Exception e) {
      JdbcUtils.closeSilently(conn);
      throw new IllegalArgumentException("Problem preparing SQL: " + sql, e);
    }
  }

  @Override
  public void close(final PreparedStatement stmt) {
    try {
      // Closing the statement's connection returns it to the pool; closing only the statement
      // would keep it checked out.
      JdbcUtils.closeSilently(stmt.getConnection());
    }
    catch (final Exception e) {
      // ignore
    }
    finally {
      JdbcUtils.closeSilently(stmt);
    }
  }
}
