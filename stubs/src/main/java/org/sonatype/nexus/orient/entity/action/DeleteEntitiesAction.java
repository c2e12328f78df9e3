/*
 * Stand-in for the host's API (the repository manager cannot be had here): deletes every document of an adapter's class.
 */
package org.sonatype.nexus.orient.entity.action;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

import static com.google.common.base.Preconditions.checkNotNull;

public class DeleteEntitiesAction
{
  private final String query;

  public DeleteEntitiesAction(final IterableEntityAdapter<?> adapter) {
    this.query = String.format("DELETE FROM %s", checkNotNull(adapter).getTypeName());
  }

  public void execute(final ODatabaseDocumentTx db) {
    db.command(new OCommandSQL(query)).execute();
  }
}
