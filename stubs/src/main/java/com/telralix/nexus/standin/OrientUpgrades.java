/*
 * Stand-in host: runs the @Upgrades steps of a model from the version recorded in the database
 * onward, each once, and records the version reached.
 */
package com.telralix.nexus.standin;

import java.util.ArrayList;
import java.util.List;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;

public class OrientUpgrades
    extends ComponentSupport
{
  /**
   * The class that records each model's version.
   */
  public static final String MODEL_CLASS = "standin_model";

  private final DatabaseInstance database;

  public OrientUpgrades(final DatabaseInstance database) {
    this.database = database;
  }

  /**
   * Applies the steps that lead on from the recorded version (1.0 when none is); returns the
   * versions reached.
   */
  public List<String> upgrade(final String model, final List<DatabaseUpgradeSupport> steps) throws Exception {
    List<String> reached = new ArrayList<>();
    String version = version(model);
    boolean progress = true;
    while (progress) {
      progress = false;
      for (DatabaseUpgradeSupport step : steps) {
        Upgrades upgrades = step.getClass().getAnnotation(Upgrades.class);
        if (upgrades.model().equals(model) && upgrades.from().equals(version)) {
          log.info("Upgrading {} from {} to {}", model, upgrades.from(), upgrades.to());
          step.apply();
          version = upgrades.to();
          record(model, version);
          reached.add(version);
          progress = true;
        }
      }
    }
    return reached;
  }

  public String version(final String model) {
    try (ODatabaseDocumentTx db = database.connect()) {
      if (!db.getMetadata().getSchema().existsClass(MODEL_CLASS)) {
        return "1.0";
      }
      List<ODocument> found = db.query(new OSQLSynchQuery<ODocument>(
          "SELECT FROM " + MODEL_CLASS + " WHERE model = ?"), model);
      return found.isEmpty() ? "1.0" : found.get(0).field("version");
    }
  }

  public void record(final String model, final String version) {
    try (ODatabaseDocumentTx db = database.connect()) {
      OSchema schema = db.getMetadata().getSchema();
      if (!schema.existsClass(MODEL_CLASS)) {
        schema.createClass(MODEL_CLASS);
      }
      db.command(new OCommandSQL("DELETE FROM " + MODEL_CLASS + " WHERE model = ?")).execute(model);
      new ODocument(MODEL_CLASS).field("model", model).field("version", version).save();
    }
  }
}
