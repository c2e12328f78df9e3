/*
 * Implements UserTokenStore over a data store by turning each call into UserTokenRecordDAO
 * operations on the object returned by dao(). Methods marked @Transactional run their DAO calls in
 * one transaction, so the lookup and the write that follows it in addOrReplace and remove belong
 * together. Records go in and come out as UserTokenRecordData. Because add and addOrReplace cast
 * their argument, records must come from this store's newUserTokenRecord, or the cast throws
 * ClassCastException.
 */
package com.telralix.nexus.usertoken.plugin.store.internal;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;
import com.telralix.nexus.usertoken.plugin.store.UserTokenStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.transaction.Transactional;

/**
 * Information storage class for {@link UserTokenStore}
 */
@Named("mybatis")
@Singleton
public class UserTokenStoreImpl
    extends ConfigStoreSupport<UserTokenRecordDAO>
    implements UserTokenStore
{
  @Inject
  public UserTokenStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Override
  public UserTokenRecord newUserTokenRecord(
      final PrincipalCollection principals,
      final UserToken token,
      final Date created)
  {
    return new UserTokenRecordData(principals, token, created);
  }

  @Override
  @Transactional
  public void add(final UserTokenRecord record) throws DuplicateUserTokenException {
    try {
      // The DAO reports a name code that is already stored as DuplicateKeyException, which is
      // rethrown here as the store's own exception.
      dao().insert((UserTokenRecordData) record);
    }
    catch (DuplicateKeyException e) {
      throw new DuplicateUserTokenException(record.toString());
    }
  }

  @Override
  @Transactional
  public void addOrReplace(final UserTokenRecord record) {
    UserTokenRecordData userTokenRecordData = (UserTokenRecordData) record;
    // Like the in-memory store, the lookup matches any shared realm and takes the first record in
    // the order the DAO returns.
    UserTokenRecord existingToken = get(record.getUserName(), record.getPrincipals().getRealmNames());
    if (existingToken instanceof UserTokenRecordData) {
      UserTokenRecordData castedToken = (UserTokenRecordData) existingToken;
      // The loaded record takes on all three values of the new one and is written back with
      // update, rather than being inserted as a second record.
      castedToken.copy(userTokenRecordData);
      dao().update(castedToken);
    }
    else {
      dao().insert(userTokenRecordData);
    }
  }

  @Override
  @Transactional
  public boolean contains(final String userName, final String realm) {
    return get(userName, realm) != null;
  }

  @Override
  @Transactional
  public List<UserTokenRecord> get(final Date createdSince) {
    // A null date selects browse, which returns every record; otherwise browseByCreatedDate does
    // the filtering in the data store. The iterable is drained into a list while the transaction
    // is still open.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(
        createdSince == null ? dao().browse().iterator() : dao().browseByCreatedDate(createdSince).iterator(),
        Spliterator.ORDERED), false)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public Collection<UserTokenRecord> records() {
    // Copied into an immutable list before the transaction ends.
    return ImmutableList.copyOf(dao().browse());
  }

  @Override
  @Transactional
  public UserTokenRecord get(final String nameCode) {
    Optional<UserTokenRecordData> result = dao().readByNameCode(nameCode);
    return result.isPresent() ? result.get() : null;
  }

  @Override
  @Transactional
  public UserTokenRecord get(final String userName, final String realm) {
    // readByUser returns an empty list when the user has no records, and the stream then yields
    // null. Example: for records with realms {ldap} and {local}, realm local returns the second.
    List<UserTokenRecordData> userTokens = dao().readByUser(userName);
    Optional<UserTokenRecordData> result =
        userTokens.stream().filter(token -> token.getPrincipals().getRealmNames().contains(realm)).findFirst();
    return result.isPresent() ? result.get() : null;
  }

  @Override
  @Transactional
  public UserTokenRecord get(final String userName, final Set<String> realms) {
    List<UserTokenRecordData> userTokens = dao().readByUser(userName);
    for (UserTokenRecord token : userTokens) {
      if (!Collections.disjoint(token.getPrincipals().getRealmNames(), realms)) {
        return token;
      }
    }
    return null;
  }

  @Override
  @Transactional
  public int size() {
    // Returns the DAO's count of stored records.
    return dao().count();
  }

  @Override
  public UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken token) {
    // Gives the same result as the interface default: the creation time is the current time.
    return new UserTokenRecordData(principals, token, new Date());
  }

  @Override
  @Transactional
  public void remove(final String userName, final String realm) {
    // The name code of the first matching record identifies what to delete; when nothing matches,
    // the store is left unchanged.
    UserTokenRecord existingToken = get(userName, realm);
    if (existingToken != null) {
      dao().deleteByNameCode(existingToken.getNameCode());
    }
  }

  @Override
  @Transactional
  public void remove(final String userName, final Set<String> realms) {
    UserTokenRecord existingToken = get(userName, realms);
    if (existingToken != null) {
      dao().deleteByNameCode(existingToken.getNameCode());
    }
  }

  @Override
  @Transactional
  public void removeWithUserId(final String userName) {
    // Deletes every record of the user in one DAO call; the boolean it returns is ignored.
    dao().deleteByUserName(userName);
  }

  @Override
  @Transactional
  public void remove(final String nameCode) {
    dao().deleteByNameCode(nameCode);
  }

  @Override
  @Transactional
  public void clear() {
    dao().deleteAll();
  }
}
