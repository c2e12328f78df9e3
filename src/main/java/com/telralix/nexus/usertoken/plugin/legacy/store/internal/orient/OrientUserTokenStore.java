/*
 * Implements the user token store contract on top of the OrientDB entity adapter, running each
 * operation inside a transaction on the security database. The component starts in the schemas
 * lifecycle phase, when doStart registers the adapter with the database. Most operations are
 * guarded to run only in the STARTED state. Writes use inTxRetry and reads use inTx. Saving
 * accepts only records of the type that newUserTokenRecord builds.
 */
package com.telralix.nexus.usertoken.plugin.legacy.store.internal.orient;

import com.google.common.collect.ImmutableList;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle.Phase;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTx;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTxRetry;
import static org.sonatype.nexus.scheduling.CancelableHelper.checkCancellation;

@Named("orient")
@Singleton
@Priority(Integer.MAX_VALUE)
@ManagedLifecycle(phase = Phase.SCHEMAS)
public class OrientUserTokenStore
    extends StateGuardLifecycleSupport
    implements UserTokenStore
{
  /**
   * Obtained through a provider and passed on to every transaction helper; doStart also uses it to
   * open its own connection.
   */
  private final Provider<DatabaseInstance> databaseInstance;

  private final OrientUserTokenRecordEntityAdapter entityAdapter;

  @Inject
  public OrientUserTokenStore(
      @Named("security") final Provider<DatabaseInstance> databaseInstance,
      final OrientUserTokenRecordEntityAdapter entityAdapter)
  {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.entityAdapter = checkNotNull(entityAdapter);
  }

  /**
   * Opens a connection just long enough to register the adapter; try-with-resources closes it even
   * if registration fails.
   */
  protected void doStart() throws Exception {
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  /**
   * Only records of this store's own type pass the argument check. Reusing an existing name code
   * violates the adapter's unique index, and that failure is rethrown as
   * DuplicateUserTokenException carrying the record's text.
   */
  @Override
  @Guarded(by = STARTED)
  public void add(final UserTokenRecord userTokenRecord) throws DuplicateUserTokenException {
    checkNotNull(userTokenRecord);
    checkArgument(userTokenRecord instanceof OrientUserTokenRecord,
                  "UserTokenRecord is not appropriate for this backing store");
    try {
      inTxRetry(databaseInstance).run(db -> entityAdapter.addEntity(db, (OrientUserTokenRecord) userTokenRecord));
    }
    catch (ORecordDuplicatedException e) {
      throw new DuplicateUserTokenException(userTokenRecord.toString());
    }
  }

  /**
   * Looks for a stored record with the same username that shares any realm with the new record's
   * principals. If one is found, its fields are overwritten and it is edited; otherwise the new
   * record is inserted.
   */
  @Override
  public void addOrReplace(final UserTokenRecord userTokenRecord)
  {
    checkNotNull(userTokenRecord);
    checkArgument(userTokenRecord instanceof OrientUserTokenRecord,
        "UserTokenRecord is not appropriate for this backing store");
    OrientUserTokenRecord orientRecord = (OrientUserTokenRecord) userTokenRecord;
    // Lookup and write run in separate transactions. If no record is found, the new one is added.
    OrientUserTokenRecord existingRecord = inTx(databaseInstance).call(db ->
        entityAdapter.get(db, userTokenRecord.getUserName(), userTokenRecord.getPrincipals().getRealmNames()));
    if (existingRecord != null) {
      // Copying into the record that was read, instead of saving orientRecord, keeps the metadata
      // attached when it was loaded, so editEntity works on that stored document.
      existingRecord.copy(orientRecord);
      inTxRetry(databaseInstance).run(db -> entityAdapter.editEntity(db, existingRecord));
    }
    else {
      inTxRetry(databaseInstance).run(db -> entityAdapter.addEntity(db, orientRecord));
    }
  }

  /**
   * The adapter's boolean result is ignored, so removing a token that does not exist is not an
   * error.
   */
  @Override
  @Guarded(by = STARTED)
  public void remove(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    inTxRetry(databaseInstance).run(db -> entityAdapter.deleteByUserNameAndRealm(db, userName, realm));
  }

  @Override
  @Guarded(by = STARTED)
  public void remove(final String userName, final Set<String> realms) {
    checkNotNull(userName);
    checkNotNull(realms);
    inTxRetry(databaseInstance).run(db -> entityAdapter.deleteByUserNameAndRealm(db, userName, realms));
  }

  @Override
  @Guarded(by = STARTED)
  public void remove(final String nameCode) {
    checkNotNull(nameCode);
    inTxRetry(databaseInstance).run(db -> entityAdapter.deleteByNameCode(db, nameCode));
  }

  /**
   * Removes the user's tokens in every realm, not just one.
   */
  @Override
  @Guarded(by = STARTED)
  public void removeWithUserId(final String userName) {
    checkNotNull(userName);
    inTxRetry(databaseInstance).run(db -> entityAdapter.deleteByUserName(db, userName));
  }

  @Override
  @Guarded(by = STARTED)
  public boolean contains(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    return inTx(databaseInstance).call(db -> entityAdapter.contains(db, userName, realm));
  }

  @Override
  @Guarded(by = STARTED)
  public UserTokenRecord get(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    return inTx(databaseInstance).call(db -> entityAdapter.get(db, userName, realm));
  }

  @Override
  @Guarded(by = STARTED)
  public UserTokenRecord get(final String userName, final Set<String> realms) {
    checkNotNull(userName);
    checkNotNull(realms);
    return inTx(databaseInstance).call(db -> entityAdapter.get(db, userName, realms));
  }

  /**
   * The adapter returns a lazy iterator, so copying it into an immutable list inside the
   * transaction reads every record while the connection is still open.
   */
  @Override
  public List<UserTokenRecord> get(@Nullable final Date createdSince) {
    return inTx(databaseInstance).call(db -> ImmutableList.copyOf(entityAdapter.get(db, createdSince)));
  }

  @Override
  @Guarded(by = STARTED)
  public Collection<UserTokenRecord> records() {
    // Uses the same copy inside the transaction, here over a browse of the whole class.
    return inTx(databaseInstance).call(db -> ImmutableList.copyOf(entityAdapter.getAll(db)));
  }

  @Override
  @Guarded(by = STARTED)
  public void clear() {
    inTxRetry(databaseInstance).run(entityAdapter::deleteAll);
  }

  @Override
  @Guarded(by = STARTED)
  public int size() {
    // The long count is narrowed to int, so a count above Integer.MAX_VALUE would wrap.
    return inTx(databaseInstance).call(db -> (int) entityAdapter.count(db));
  }

  @Override
  @Guarded(by = STARTED)
  public UserTokenRecord get(final String nameCode) {
    checkNotNull(nameCode);
    return inTx(databaseInstance).call(db -> entityAdapter.get(db, nameCode));
  }

  /**
   * Builds a record of the type that add and addOrReplace accept; the constructor rejects null
   * arguments.
   */
  @Override
  public UserTokenRecord newUserTokenRecord(final PrincipalCollection principals,
                                            final UserToken userToken,
                                            final Date created)
  {
    return new OrientUserTokenRecord(principals, userToken, created);
  }

  /**
   * Deletes, in one transaction, every record created before the expiration. The adapter has
   * already read the matches into a list, so deleting during the loop does not disturb it, and
   * cancellation is checked before each deletion.
   */
  @Override
  @Guarded(by = STARTED)
  public void remove(final OffsetDateTime expiration) {
    inTxRetry(databaseInstance).run(db -> {
      for (OrientUserTokenRecord entity : entityAdapter.getByExpiration(db, expiration)) {
        checkCancellation();
        entityAdapter.deleteEntity(db, entity);
      }
    });
  }

}
