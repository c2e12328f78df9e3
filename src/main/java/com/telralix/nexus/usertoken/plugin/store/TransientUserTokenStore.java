/*
 * Keeps token records only in memory and indexes them twice: by lowercased user name, holding a
 * list per user, and by name code, holding one record. Each mutating method holds the write lock
 * while it changes both maps together, so a record is reachable through both indexes or through
 * neither. Readers take the read lock. Write methods reuse the public get methods for their
 * lookups; this works because a ReentrantReadWriteLock lets the thread holding the write lock also
 * acquire the read lock.
 */
package com.telralix.nexus.usertoken.plugin.store;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Simple in-memory implementation of {@link UserTokenStore}.
 */
@Named
@Singleton
@Priority(Integer.MIN_VALUE)
public class TransientUserTokenStore
    extends StateGuardLifecycleSupport
    implements UserTokenStore
{
  /**
   * One lock guards both maps, since neither HashMap is thread-safe on its own and the two must
   * change together.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * List order matters: the get methods by user name return the first matching record, so earlier
   * additions win when realms overlap.
   */
  private final Map<String, List<UserTokenRecord>> recordsByUserName = Maps.newHashMap();

  /**
   * Each name code maps to a single record; add rejects a record whose name code is already
   * present.
   */
  private final Map<String, UserTokenRecord> recordsByNameCode = Maps.newHashMap();

  @Override
  public void add(final UserTokenRecord record) throws DuplicateUserTokenException {
    checkNotNull(record);
    lock.writeLock().lock();
    try {
      // The duplicate check runs before any change, so a rejected record leaves both maps
      // untouched.
      if (recordsByNameCode.containsKey(record.getNameCode())) {
        throw new DuplicateUserTokenException(record.toString());
      }
      if (recordsByUserName.containsKey(record.getUserName())) {
        recordsByUserName.get(record.getUserName().toLowerCase()).add(record);
      }
      else {
        addFirstRecordByUserName(record);
      }
      recordsByNameCode.put(record.getNameCode(), record);
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void addOrReplace(final UserTokenRecord record) {
    lock.writeLock().lock();
    try {
      if (recordsByUserName.containsKey(record.getUserName().toLowerCase())) {
        // Matching is by any shared realm: a new record for realms {ldap, local} replaces the
        // first existing record holding either ldap or local.
        UserTokenRecord existingRecord = get(record.getUserName(), record.getPrincipals().getRealmNames());
        if (existingRecord == null) {
          // The user already has records, but none shares a realm with this one, so it is appended
          // after them.
          recordsByUserName.get(record.getUserName().toLowerCase()).add(record);
        }
        else {
          // Replacing at the same index keeps list order, which decides which record the get
          // methods return first. The replaced record's name code no longer resolves.
          int index = recordsByUserName.get(record.getUserName().toLowerCase()).indexOf(existingRecord);
          recordsByUserName.get(record.getUserName().toLowerCase()).set(index, record);
          recordsByNameCode.remove(existingRecord.getNameCode());
        }
      }
      else {
        addFirstRecordByUserName(record);
      }
      // Every branch ends by indexing the new record under its name code, overwriting any earlier
      // entry with the same code.
      recordsByNameCode.put(record.getNameCode(), record);
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Lookups lowercase the user name, so this key is found only when getUserName already returns
   * lowercase, as TransientUserTokenRecord does.
   */
  private void addFirstRecordByUserName(final UserTokenRecord record) {
    List<UserTokenRecord> records = new ArrayList<>();
    records.add(record);
    recordsByUserName.put(record.getUserName(), records);
  }

  @Override
  public void remove(final String userName, final String realm) {
    checkNotNull(userName);
    lock.writeLock().lock();
    try {
      // get returns the first record for the user whose realms include realm; a null result means
      // nothing matched and nothing changes.
      removeExistingUserTokenRecord(get(userName, realm));
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void remove(final String userName, Set<String> realms) {
    lock.writeLock().lock();
    try {
      // Only the first record sharing any realm with realms is removed; the user's other records
      // stay.
      removeExistingUserTokenRecord(get(userName, realms));
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void removeWithUserId(final String userName) {
    checkNotNull(userName);
    lock.writeLock().lock();
    try {
      // The name codes are dropped before the list itself, because the list is the only way to
      // find them.
      List<UserTokenRecord> records = recordsByUserName.get(userName.toLowerCase());
      if (records != null && !records.isEmpty()) {
        for (UserTokenRecord r : records) {
          recordsByNameCode.remove(r.getNameCode());
        }
      }
      recordsByUserName.remove(userName.toLowerCase());
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void remove(final String nameCode) {
    checkNotNull(nameCode);
    lock.writeLock().lock();
    try {
      removeExistingUserTokenRecord(get(nameCode));
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * A null record is a no-op, so callers can pass an unmatched lookup straight in. When a removal
   * empties the user's list, the key is dropped too, so size no longer counts that user.
   */
  private void removeExistingUserTokenRecord(UserTokenRecord existingRecord) {
    if (existingRecord != null) {
      recordsByNameCode.remove(existingRecord.getNameCode());
      List<UserTokenRecord> existingUserRecords = recordsByUserName.get(existingRecord.getUserName().toLowerCase());
      int indexToRemove = existingUserRecords.indexOf(existingRecord);
      if (indexToRemove >= 0) {
        existingUserRecords.remove(indexToRemove);
        if (existingUserRecords.isEmpty()) {
          recordsByUserName.remove(existingRecord.getUserName().toLowerCase());
        }
      }
    }
  }

  @Override
  public boolean contains(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);

    lock.readLock().lock();
    try {
      return get(userName, realm) != null;
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public List<UserTokenRecord> get(final Date createdSince) {
    lock.readLock().lock();
    try {
      // A record is kept only when it was created strictly after createdSince, so one created at
      // exactly that instant is left out; a null createdSince keeps every record. records() takes
      // the read lock again, which the reentrant lock allows.
      return records().stream()
          .filter(userTokenRecord -> createdSince == null || userTokenRecord.getCreated().after(createdSince))
          .collect(Collectors.toList());
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public void clear() {
    lock.writeLock().lock();
    try {
      recordsByUserName.clear();
      recordsByNameCode.clear();
    }
    finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public int size() {
    lock.readLock().lock();
    try {
      // Counts user names that have at least one record, not the records themselves: a user with
      // three tokens adds one.
      return recordsByUserName.size();
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public Collection<UserTokenRecord> records() {
    lock.readLock().lock();
    try {
      // Returns an immutable copy, so callers can iterate it after the lock is released and do not
      // see later changes.
      return ImmutableSet.copyOf(recordsByNameCode.values());
    }
    finally {
      lock.readLock().unlock();
    }

  }

  @Override
  public UserTokenRecord get(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);

    lock.readLock().lock();
    try {
      List<UserTokenRecord> records = recordsByUserName.get(userName.toLowerCase());
      if (records == null || records.isEmpty()) {
        return null;
      }
      // Example: with records [A with realms {ldap}, B with realms {ldap, local}], realm local
      // returns B and realm ldap returns A.
      return records
          .stream()
          .filter(token -> token.getPrincipals().getRealmNames().contains(realm))
          .findFirst()
          .orElse(null);
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public UserTokenRecord get(final String userName, final Set<String> realms) {
    checkNotNull(userName);
    checkNotNull(realms);

    lock.readLock().lock();
    try {
      List<UserTokenRecord> records = recordsByUserName.get(userName.toLowerCase());
      if (records == null || records.isEmpty()) {
        return null;
      }
      for (UserTokenRecord record : records) {
        // disjoint is false when the two sets share at least one realm name, so the first record
        // sharing any realm is returned.
        if (!Collections.disjoint(record.getPrincipals().getRealmNames(), realms)) {
          return record;
        }
      }
      return null;
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public UserTokenRecord get(String nameCode) {
    lock.readLock().lock();
    try {
      return recordsByNameCode.get(nameCode);
    }
    finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public UserTokenRecord newUserTokenRecord(
      final PrincipalCollection principals,
      final UserToken token,
      final Date created)
  {
    // Unlike UserTokenRecordData, this record type rejects a null created date.
    return new TransientUserTokenRecord(principals, token, created);
  }
}
