/*
 * Stand-in for the host's API (the repository manager cannot be had here): runs work in a transaction on a connection from a database instance.
 */
package org.sonatype.nexus.orient.transaction;

import javax.inject.Provider;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Runs work in one transaction on a new connection, committing on return and rolling back on a
 * runtime exception; inTx tries once, while inTxRetry makes up to eight attempts on
 * ONeedRetryException.
 */
public class OrientTransactional
{
  private static final int RETRIES = 8;

  private final Provider<DatabaseInstance> databaseInstance;

  private final int attempts;

  private OrientTransactional(final Provider<DatabaseInstance> databaseInstance, final int attempts) {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.attempts = attempts;
  }

  public static OrientTransactional inTx(final Provider<DatabaseInstance> databaseInstance) {
    return new OrientTransactional(databaseInstance, 1);
  }

  /**
   * Like inTx, but runs the work again when OrientDB asks for a retry.
   */
  public static OrientTransactional inTxRetry(final Provider<DatabaseInstance> databaseInstance) {
    return new OrientTransactional(databaseInstance, RETRIES);
  }

  public <T> T call(final Work<T> work) {
    for (int attempt = 1; ; attempt++) {
      try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
        db.begin();
        try {
          T result = work.call(db);
          db.commit();
          return result;
        }
        catch (RuntimeException e) {
          if (db.getTransaction().isActive()) {
            db.rollback();
          }
          throw e;
        }
      }
      catch (ONeedRetryException e) {
        if (attempt >= attempts) {
          throw e;
        }
      }
    }
  }

  public void run(final VoidWork work) {
    call(db -> {
      work.run(db);
      return null;
    });
  }

  @FunctionalInterface
  public interface Work<T>
  {
    T call(ODatabaseDocumentTx db);
  }

  @FunctionalInterface
  public interface VoidWork
  {
    void run(ODatabaseDocumentTx db);
  }
}
