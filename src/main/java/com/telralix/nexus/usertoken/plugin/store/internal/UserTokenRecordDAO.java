package com.telralix.nexus.usertoken.plugin.store.internal;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * Data store Object Manager for {@link UserTokenRecordData} entity.
 */
public interface UserTokenRecordDAO
    extends DataAccess
{
  /**
   * Finds all user token records in the datastore
   *
   * @return list of {@link UserTokenRecordData}
   */
  Iterable<UserTokenRecordData> browse();

  /**
   * Finds all user token records in the datastore created after a particular Date
   *
   * @param createdSince
   * @return list of {@link UserTokenRecordData}
   */
  Iterable<UserTokenRecordData> browseByCreatedDate(final Date createdSince);

  /**
   * Inserts a new record into the datastore
   *
   * @param userTokenRecordData is valid user token
   * @throws DuplicateKeyException  if a token with the same name code in the datastore
   */
  void insert(final UserTokenRecordData userTokenRecordData);

  /**
   * Update an existing {@link UserTokenRecordData} in data store
   *
   * @param userTokenRecordData
   */
  void update(final UserTokenRecordData userTokenRecordData);

  /**
   * Reads all user token records from the data store for a given userName
   *
   * @param userName
   * @return empty collection if list of {@link UserTokenRecordData} for user is empty or null
   */
  List<UserTokenRecordData> readByUser(final String userName);

  /**
   * Reads record for a specific nameCode
   *
   * @param nameCode
   * @return empty or {@link UserTokenRecordData} for the name code.
   */
  Optional<UserTokenRecordData> readByNameCode(final String nameCode);

  /**
   * Returns total count of {@link UserTokenRecordData} in the data store
   *
   * @return count of {@link UserTokenRecordData} in the data store
   */
  int count();

  /**
   * Deletes the record associated with the name code
   *
   * @param nameCode
   * @return whether record for user was found
   */
  boolean deleteByNameCode(final String nameCode);

  /**
   * Deletes all records corresponding to a specific user
   *
   * @param userName
   * @return whether user had any records
   */
  boolean deleteByUserName(final String userName);

  /**
   * Deletes all records from datastore
   *
   * @return status of delete request
   */
  boolean deleteAll();
}
