/*
 * Stand-in for the host's API (the repository manager cannot be had here): deletes the documents of an adapter's class whose property has a value.
 */
package org.sonatype.nexus.orient.entity.action;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

import static com.google.common.base.Preconditions.checkNotNull;

public class DeleteEntityByPropertyAction
{
  private final String query;

  public DeleteEntityByPropertyAction(final IterableEntityAdapter<?> adapter, final String property) {
    this.query = String.format("DELETE FROM %s WHERE %s = ?", checkNotNull(adapter).getTypeName(), checkNotNull(property));
  }

  /**
   * True when a document was deleted.
   */
  public boolean execute(final ODatabaseDocumentTx db, final Object value) {
    Number deleted = db.command(new OCommandSQL(query)).execute(value);
    return deleted.intValue() > 0;
  }
}
