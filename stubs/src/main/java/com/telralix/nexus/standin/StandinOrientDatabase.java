/*
 * Stand-in host: the OrientDB "security" database under standin.dataDir.
 */
package com.telralix.nexus.standin;

import java.io.File;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.OPartitionedDatabasePool;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.storage.OStorage;
import org.sonatype.nexus.orient.DatabaseInstance;

public class StandinOrientDatabase
    implements DatabaseInstance
{
  private final String name;

  private final String url;

  private OPartitionedDatabasePool pool;

  public StandinOrientDatabase(final String name, final File directory) {
    this.name = name;
    this.url = "plocal:" + new File(directory, name).getAbsolutePath();
  }

  /**
   * Creates the database when it does not exist, and opens its pool.
   */
  public synchronized void start() {
    try (ODatabaseDocumentTx db = new ODatabaseDocumentTx(url)) {
      if (!db.exists()) {
        db.create();
      }
    }
    pool = new OPartitionedDatabasePool(url, "admin", "admin");
  }

  /**
   * Closes the pool and the storage, so that a database of the same name can open after it.
   */
  public synchronized void stop() {
    if (pool != null) {
      pool.close();
      pool = null;
      OStorage storage = Orient.instance().getStorage(name);
      if (storage != null) {
        storage.close(true, false);
        Orient.instance().unregisterStorage(storage);
      }
    }
  }

  @Override
  public ODatabaseDocumentTx connect() {
    return pool.acquire();
  }
}
