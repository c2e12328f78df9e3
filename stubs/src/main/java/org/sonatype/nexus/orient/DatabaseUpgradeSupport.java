/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of OrientDB upgrade steps.
 */
package org.sonatype.nexus.orient;

import javax.inject.Provider;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import org.sonatype.goodies.common.ComponentSupport;

public abstract class DatabaseUpgradeSupport
    extends ComponentSupport
{
  public abstract void apply() throws Exception;

  /**
   * Runs the work on a new connection, only when the class exists.
   */
  protected void withDatabaseAndClass(final Provider<DatabaseInstance> databaseInstance,
                                      final String className,
                                      final ClassWork work)
  {
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      OSchema schema = db.getMetadata().getSchema();
      if (schema.existsClass(className)) {
        work.accept(db, schema.getClass(className));
      }
      else {
        log.debug("Class {} does not exist; skipping", className);
      }
    }
  }

  @FunctionalInterface
  public interface ClassWork
  {
    void accept(ODatabaseDocumentTx db, OClass type);
  }
}
