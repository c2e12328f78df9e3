/*
 * Runs the shared token-store tests on the datastore database and checks its migration steps, one
 * of which reshapes an older user_token table. The upgrade test writes that older table straight
 * into the H2 file before boot, so the host's migration finds it and converts it on start.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.standin.PrincipalsTypeHandler;
import com.telralix.nexus.usertoken.plugin.datastore.UserTokenUpgrade_1_6;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Datastore mode: tokens in H2 through MyBatis, and the datastore migration steps.
 */
class DatastoreTest
    extends TokenStoreTestSupport
{
  @Override
  void selectDatabase() {
    // This property selects the H2/MyBatis store for the boot.
    System.setProperty("standin.database", "datastore");
  }

  @Test
  void upgrade16ReshapesAnOlderTableOnceAndKeepsItsRows() throws Exception {
    // The older table uses the user name alone as its primary key and keeps the name code unique.
    try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + dataDir + "/config", "sa", "")) {
      db.createStatement().execute("CREATE TABLE user_token (user_name VARCHAR(200) NOT NULL, "
          + "name_code VARCHAR(200) NOT NULL, pass_code VARCHAR(200) NOT NULL, principals VARBINARY NOT NULL, "
          + "created TIMESTAMP, CONSTRAINT pk_user_token_user_name PRIMARY KEY (user_name), "
          + "CONSTRAINT uk_user_token_name_code UNIQUE (name_code))");
      try (PreparedStatement insert = db.prepareStatement("INSERT INTO user_token VALUES ('dave', 'davecode', 'pw', ?, ?)")) {
        insert.setBytes(1, PrincipalsTypeHandler.serialize(new SimplePrincipalCollection("dave", LOCAL)));
        insert.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
        insert.executeUpdate();
      }
    }
    // The first boot runs the 1.6 upgrade, and the old row stays readable through its name code.
    var service = bootEnabled();
    assertTrue(host.migrated().contains(UserTokenUpgrade_1_6.class.getName()));
    assertEquals("dave", service.lookup("davecode").getUserName());
    // the user name is no longer the key: a second token of the user's in another realm fits
    service.insert(record("dave", LDAP, "davecode2", new Date()), false);
    assertEquals(2, service.getRecordCount());

    // On a second boot the upgrade does not run again, since the table already has its new shape.
    host.stop();
    bootEnabled();
    assertFalse(host.migrated().contains(UserTokenUpgrade_1_6.class.getName()));
  }

  @Test
  void stepsSkipWhenThereIsNoTable() throws Exception {
    var service = bootEnabled();
    // Even with no table, all four steps are recorded as migrated, and the store starts empty.
    assertEquals(4, host.migrated().size());
    assertEquals(0, service.getRecordCount());
  }
}
