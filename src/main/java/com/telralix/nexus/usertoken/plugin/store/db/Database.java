package com.telralix.nexus.usertoken.plugin.store.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Database access API.
 */
public interface Database
  extends Lifecycle
{
  /**
   * Lets callers check the lifecycle state before open or prepare. Statements from prepare should
   * go back through close, which also closes their connection.
   */
  boolean isStarted();

  /**
   * @return the connection for the database 
   * 
   * @throws SQLException when a database error occurs 
   */
  Connection open() throws SQLException;

  /**
   * Prepares a given SQL query for execution.
   * 
   * @param sql an SQL query
   * @return prepared statement
   */
  PreparedStatement prepare(final String sql);

  /**
   * Closes given prepared statement. Any connection related to the statement is also closed.
   * 
   * @param stmt prepared statement
   */
  void close(final PreparedStatement stmt);
}
