/*
 * Stand-in for the host's API (the repository manager cannot be had here): a named OrientDB database.
 */
package org.sonatype.nexus.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

public interface DatabaseInstance
{
  /**
   * Opens a connection, which the caller closes.
   */
  ODatabaseDocumentTx connect();
}
