/*
 * Persists user token records through a DAO supplied by the config store support. Every store
 * operation except the two record factories runs as a transaction. Lookups by user load all
 * records for that user name and pick the first whose principals carry a requested realm. The
 * remove and replace paths reuse those lookups, then update the record or delete it by name code.
 */
package com.telralix.nexus.usertoken.plugin.legacy.store.internal;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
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

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link UserTokenStore}.
 *
 */
@Deprecated
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Qualifier("mybatis")
public class UserTokenStoreImpl
    extends ConfigStoreSupport<UserTokenRecordDAO>
    implements UserTokenStore
{
  @Autowired
  public UserTokenStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Override
  public UserTokenRecord newUserTokenRecord(PrincipalCollection principals, UserToken token, Date created) {
    return new UserTokenRecordData(principals, token, created);
  }

  @Override
  @Transactional
  public void add(final UserTokenRecord record) throws DuplicateUserTokenException {
    try {
      // The cast means only UserTokenRecordData instances, such as those built by this class's
      // factories, can be stored. Any other UserTokenRecord implementation fails with
      // ClassCastException before anything is inserted.
      dao().insert((UserTokenRecordData) record);
    }
    catch (DuplicateKeyException e) {
      // Turns the datastore's duplicate-key failure into the plugin's exception, using the
      // record's string form as the message.
      throw new DuplicateUserTokenException(record.toString());
    }
  }

  @Override
  @Transactional
  public void addOrReplace(final UserTokenRecord record) {
    UserTokenRecordData userTokenRecordData = (UserTokenRecordData) record;
    // Finds a stored record for the same user that shares at least one realm with the incoming
    // record. If one is found, the incoming record is copied into it and it is updated in place;
    // otherwise the incoming record is inserted as new.
    UserTokenRecord existingToken = get(record.getUserName(), record.getPrincipals().getRealmNames());
    if (existingToken instanceof UserTokenRecordData) {
      UserTokenRecordData castedToken = (UserTokenRecordData) existingToken;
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
    // Only checks for presence, using the same first-matching-realm rule as get.
    return get(userName, realm) != null;
  }

  @Override
  @Transactional
  public List<UserTokenRecord> get(final Date createdSince) {
    // A null createdSince browses every record; otherwise only the records returned by
    // browseByCreatedDate are used. Results keep iteration order in a list the caller can modify.
    return StreamSupport
        .stream(Spliterators.spliteratorUnknownSize(
            (createdSince == null) ? dao().browse().iterator() : dao().browseByCreatedDate(createdSince).iterator(),
            Spliterator.ORDERED),
            false)
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public Collection<UserTokenRecord> records() {
    // Unlike get(Date), this returns an immutable copy of the browse results.
    return ImmutableList.copyOf(dao().browse());
  }

  @Override
  @Transactional
  public UserTokenRecord get(final String nameCode) {
    Optional<UserTokenRecordData> result = dao().readByNameCode(nameCode);
    // A name code that is not found gives null rather than an empty Optional.
    return result.isPresent()? result.get(): null;
  }

  @Override
  @Transactional
  public UserTokenRecord get(final String userName, final String realm) {
    List<UserTokenRecordData> userTokens = dao().readByUser(userName);

    // For example, a user with records for realms {A} and {B,C} queried with realm C gets the
    // second record. If several records match, the first in DAO order wins.
    Optional<UserTokenRecordData> result = userTokens.stream()
            .filter(token -> token.getPrincipals().getRealmNames().contains(realm))
            .findFirst();

    return result.isPresent()? result.get(): null;
  }


  @Override
  @Transactional
  public UserTokenRecord get(String userName, Set<String> realms) {
    List<UserTokenRecordData> userTokens = dao().readByUser(userName);
    for (UserTokenRecordData userToken : userTokens) {
      // Skips records whose realm names share nothing with realms. An empty realms set therefore
      // makes this return null.
      if (Collections.disjoint(userToken.getPrincipals().getRealmNames(), realms)) {
        continue;
      }
      return userToken;
    }

    return null;
  }

  @Override
  @Transactional
  public int size() {
    return dao().count();
  }

  @Override
  public UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken token) {
    // Stamps the creation time as the current moment.
    return new UserTokenRecordData(principals, token, new Date());
  }

  @Override
  @Transactional
  public void remove(String userName, String realm) {
    UserTokenRecord existingToken = get(userName, realm);
    if (existingToken != null) {
      // Deletes only the one record found, by its name code, even if other records of the user
      // also match the realm.
      dao().deleteByNameCode(existingToken.getNameCode());
    }
  }

  @Override
  @Transactional
  public void remove(String userName, Set<String> realms) {
    UserTokenRecord existingToken = get(userName, realms);
    if (existingToken != null) {
      dao().deleteByNameCode(existingToken.getNameCode());
    }
  }
  
  @Override
  @Transactional
  public void removeWithUserId(String userName) {
      // Deletes by user name alone, with no realm filter.
      dao().deleteByUserName(userName);
  }

  @Override
  @Transactional
  public void remove(String nameCode) {
    dao().deleteByNameCode(nameCode);
  }

  @Override
  @Transactional
  public void clear() {
    dao().deleteAll();
  }

  @Override
  @Transactional
  public void remove(final OffsetDateTime expiration) {
    // The cutoff is passed straight to the DAO, which decides which records count as expired.
    dao().deleteExpired(expiration);

  }
}
