/*
 * Data-access operations for stored user-token records, keyed by user name or by name code. Reads
 * return records singly, per user or in bulk, deletes report through their boolean result, and
 * deleteExpired removes records by comparing expiry against the supplied time.
 */
package com.telralix.nexus.usertoken.plugin.legacy.store.internal;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.datastore.api.DataAccess;

public interface UserTokenRecordDAO extends DataAccess
{
  Iterable<UserTokenRecordData> browse();

  Iterable<UserTokenRecordData> browseByCreatedDate(Date date);

  void insert(UserTokenRecordData data);

  void update(UserTokenRecordData data);

  List<UserTokenRecordData> readByUser(String userName);

  Optional<UserTokenRecordData> readByNameCode(String nameCode);

  int count();

  boolean deleteByNameCode(String nameCode);

  boolean deleteByUserName(String userName);

  boolean deleteAll();

  void deleteExpired(OffsetDateTime now);
}
