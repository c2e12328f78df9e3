/*
 * Implements the user-token service: each record links a generated name-code and pass-code to a
 * user's principals and is kept in UserTokenStore, while the enabled state and the protect-content
 * setting live in the user-token capability. Record lookup, creation and removal first call
 * ensureEnabled, which looks the capability up on every call, so they fail with
 * IllegalStateException when it is disabled or removed; insert skips that check. On start the
 * service puts the token realm at the front of the realm list, unless replication is in progress,
 * and copies protect-content from the capability into a local flag that stop clears.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.NameCodeGenerator;
import com.telralix.nexus.usertoken.plugin.encoding.PassCodeGenerator;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;
import com.telralix.nexus.usertoken.plugin.store.UserTokenStore;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.realm.RealmConfiguration;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.security.user.UserNotFoundException;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder.capabilities;
import static org.sonatype.nexus.common.event.EventHelper.isReplicating;

/**
 * @see UserTokenService
 */
@Named
@Singleton
public class UserTokenServiceImpl extends StateGuardLifecycleSupport implements UserTokenService {

  /**
   * Prefix of the configuration properties of this service.
   */
  private static final String CPREFIX = "${usertoken.userTokenServiceImpl";

  private final SecurityHelper securityHelper;

  private final RealmManager realmManager;

  private final UserPrincipalsHelper principalsHelper;

  private final UserTokenStore store;

  private final SecureRandom random;

  private final CapabilityRegistry capabilities;

  private final Provider<EncodingStrategy> encodingStrategy;

  private final NameCodeGenerator nameCodeGenerator;

  private final PassCodeGenerator passCodeGenerator;

  /**
   * Number of name-code collisions create tolerates before giving up. It comes from the property
   * usertoken.userTokenServiceImpl.maximumUniqueNameCodeAttempts, defaults to 10 and must be
   * positive.
   */
  private final int maximumUniqueNameCodeAttempts;

  /**
   * Cached protect-content setting read by isProtectContent without touching the capability.
   * Within this class only doStart and doStop write it; setProtectContent changes the capability,
   * not this flag.
   */
  private AtomicBoolean protectContent = new AtomicBoolean(false);

  @Inject
  public UserTokenServiceImpl(
      final SecurityHelper securityHelper,
      final RealmManager realmManager,
      final UserPrincipalsHelper principalsHelper,
      final CryptoHelper crypto,
      final CapabilityRegistry capabilities,
      final UserTokenStore store,
      final Provider<EncodingStrategy> encodingStrategy,
      final NameCodeGenerator nameCodeGenerator,
      final PassCodeGenerator passCodeGenerator,
      @Named(CPREFIX + ".maximumUniqueNameCodeAttempts:-10}") int maximumUniqueNameCodeAttempts)
  {
    this.securityHelper = checkNotNull(securityHelper);
    this.realmManager = checkNotNull(realmManager);
    this.principalsHelper = checkNotNull(principalsHelper);
    this.capabilities = checkNotNull(capabilities);
    this.store = checkNotNull(store);
    // A single SecureRandom from the crypto helper serves every name-code generation.
    this.random = checkNotNull(crypto).createSecureRandom();
    this.encodingStrategy = checkNotNull(encodingStrategy);
    this.nameCodeGenerator = checkNotNull(nameCodeGenerator);
    this.passCodeGenerator = checkNotNull(passCodeGenerator);
    checkArgument(maximumUniqueNameCodeAttempts > 0);
    this.maximumUniqueNameCodeAttempts = maximumUniqueNameCodeAttempts;
    log.debug("Maximum unique name-code attempts: {}", maximumUniqueNameCodeAttempts);
  }

  /**
   * Queries the registry for capabilities of the user-token type on each call and returns the
   * first match. When there are none it throws IllegalStateException, so every caller fails once
   * the capability is deleted.
   */
  private CapabilityReference capabilityReference() {
    Collection<? extends CapabilityReference> refs = capabilities.get(capabilities().withType(UserTokenCapabilityDescriptor.TYPE));

    checkState(!refs.isEmpty(), "User-token capability has been removed");

    return refs.iterator().next();
  }

  @Override
  public boolean isEnabled() {
    // Finds the capability by type, fetches it again by its id, and reports that entry's enabled
    // flag.
    return capabilities.get(capabilityReference().context().id()).context().isEnabled();
  }

  @Override
  public void setEnabled(boolean enable) {
    log.debug("Enabled: {}", enable);
    try {
      if (enable) {
        capabilities.enable(capabilityReference().context().id());
      }
      else {
        capabilities.disable(capabilityReference().context().id());
      }
    }
    catch (Exception e) { // NOSONAR
      // Unchecked exceptions from the registry pass through unchanged; checked ones are wrapped in
      // RuntimeException, as in the other helpers below.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private void ensureEnabled() {
    checkState(isEnabled(), "User-token feature is not enabled");
  }

  @Override
  public boolean isProtectContent() {
    return protectContent.get();
  }

  @Override
  public void setProtectContent(boolean enable) {
    // Nothing is written when the cached flag already matches. Otherwise the capability's current
    // properties are copied, the flag in them is changed, and the capability is updated with its
    // existing id, enabled state and notes.
    if (isProtectContent() != enable) {
      CapabilityContext cctx = capabilityReference().context();
      UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
      config.setProtectContent(enable);
      try {
        capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
      }
      catch (Exception e) { // NOSONAR
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public boolean isRealmConfigured() {
    return realmManager.isRealmEnabled("User-Token-Realm");
  }

  /**
   * When User-Token-Realm is not yet enabled, it is put at the head of the configured realm list,
   * ahead of the existing realms; for example [A, B] becomes [User-Token-Realm, A, B].
   */
  private void maybeConfigureRealm() throws Exception {
    if (!realmManager.isRealmEnabled("User-Token-Realm")) {
      RealmConfiguration config = realmManager.getConfiguration();
      List<String> realmNames = Lists.newArrayListWithCapacity(config.getRealmNames().size() + 1);
      realmNames.add("User-Token-Realm");
      realmNames.addAll(config.getRealmNames());
      config.setRealmNames(realmNames);
      realmManager.setConfiguration(config);
    }
  }

  @Override
  public EncodingStrategy getEncodingStrategy() {
    return encodingStrategy.get();
  }

  @Override
  public int getRecordCount() {
    return store.size();
  }

  @Override
  protected void doStart() throws Exception {
    // The realm configuration is left alone when isReplicating reports true.
    if (!isReplicating()) {
      maybeConfigureRealm();
    }

    // keep in-sync with capability config
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(capabilityReference().context().properties());
    log.debug("Protect content: {}", config.isProtectContent());
    protectContent.set(config.isProtectContent());
  }

  @Override
  protected void doStop() throws Exception {
    protectContent.set(false);
  }

  @Override
  public UserTokenRecord get(final String nameCode) {
    checkNotNull(nameCode);
    ensureEnabled();
    log.debug("Looking up record for: {}", nameCode);
    UserTokenRecord record = store.get(nameCode);
    log.debug("Record: {}", record);
    return record;
  }

  @Override
  public UserTokenRecord current(final boolean create) {
    ensureEnabled();
    PrincipalCollection principals = securityHelper.subject().getPrincipals();
    String userName = UserNameHelper.get(principals);
    UserTokenRecord record = doGet(userName, principals.getRealmNames());
    if (record == null && create) {
      record = create(principals);
    }
    return record;
  }

  @Override
  public UserTokenRecord get(final String userName, final String realm) {
    ensureEnabled();
    return doGet(userName, realm);
  }

  @Override
  public List<UserTokenRecord> get(@Nullable Date since) {
    ensureEnabled();
    return store.get(since);
  }

  private UserTokenRecord doGet(String userName, String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    log.debug("Getting record for: {} and realm {}", userName, realm);
    return store.get(userName, realm);
  }

  private UserTokenRecord doGet(String userName, Set<String> realms) {
    checkNotNull(userName);
    checkNotNull(realms);
    if (log.isDebugEnabled()) {
      log.debug("Getting record for: {} and any of the realms {}", userName, String.join(",", realms));
    }
    return store.get(userName, realms);
  }

  /**
   * Create a unique name-code value for the given user.
   */
  private String createNameCode(final String userName) {
    // Each attempt appends '#' and a fresh random long to the user name, for example "alice#123",
    // so repeated calls for the same user give the generator different input.
    try {
      // mangle user name to reduce odds of collision
      return nameCodeGenerator.generate(encodingStrategy.get(), userName + "#" + random.nextLong());
    }
    catch (Exception e) { // NOSONAR
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }


  /**
   * Create a pass-code.
   */
  private char[] createPassCode() {
    try {
      return passCodeGenerator.generate(encodingStrategy.get());
    }
    catch (Exception e) { // NOSONAR
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public UserTokenRecord create(final PrincipalCollection principals) {
    checkNotNull(principals);
    ensureEnabled();
    log.debug("Creating user-token record for: {}", principals);
    // The pass-code is generated once and reused across retries; only the name-code is regenerated
    // after a collision.
    char[] passCode = createPassCode();
    String userName = UserNameHelper.get(principals);
    int count = 0;
    // The loop ends only by returning a stored record or when the checkState below throws. With
    // the default of 10, the 11th duplicate makes count 11 and fails, so at most 11 name-codes are
    // tried.
    for (;;) {
      String nameCode = createNameCode(userName);
      try {
        UserToken token = new UserToken(nameCode, passCode);
        UserTokenRecord record = store.newUserTokenRecord(principals, token);
        store.add(record);
        log.debug("Added record mapping: {} -> {}", userName, nameCode);
        return record;
      }
      catch (DuplicateUserTokenException e) {
        // retry if duplicate name-code detected
        count++;
        checkState(count <= maximumUniqueNameCodeAttempts, "Failed to create user-token record; giving up after %s attempts", count);
        log.debug("Detected name-code collision for '{}'; retrying", nameCode);

        try {
          // Waits 100 ms between attempts; an interrupt ends the wait early and the loop retries
          // anyway.
          Thread.sleep(100L);
        }
        catch (InterruptedException e2) { // NOSONAR
          // ignore
        }
      }
    }
  }

  /**
   * Rebuilds a record from an exported XO and keeps its name-code, pass-code and creation date.
   * With overwrite it uses addOrReplace; otherwise it uses add, which can raise the declared
   * DuplicateUserTokenException when a record already exists.
   */
  @Override
  public void insert(final UserTokenRecordXO userTokenRecordXO, final boolean overwrite) throws DuplicateUserTokenException {
    final UserToken token = new UserToken(userTokenRecordXO.getNameCode(), userTokenRecordXO.getPassCode());

    final SimplePrincipalCollection principals = new SimplePrincipalCollection();
    // Each principal is added under the realm name it was keyed by in the XO, so the rebuilt
    // collection keeps the original realm grouping.
    userTokenRecordXO.getPrincipalCollection().keySet()
        .forEach(realmName -> userTokenRecordXO.getPrincipalCollection().get(realmName)
            .forEach(principal -> principals.add(principal, realmName)));

    final UserTokenRecord record = store.newUserTokenRecord(principals, token, userTokenRecordXO.getCreated());

    if (overwrite) {
      store.addOrReplace(record);
      log.debug("Added/replaced usertoken record for principal {}", record.getUserName());
    }
    else {
      store.add(record);
      log.debug("Added usertoken record for principal {}", record.getUserName());
    }
  }

  @Override
  public void remove(final String userName, final String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    ensureEnabled();
    log.debug("Removing record for: {} and source {}", userName, realm);
    store.remove(userName, realm);
  }

  @Override
  public void remove(final String userName, final Set<String> realms) {
    checkNotNull(userName);
    checkNotNull(realms);
    ensureEnabled();
    if (log.isDebugEnabled()) {
      log.debug("Removing record for: userId {} and realms {}", userName, String.join(",", realms));
    }
    store.remove(userName, realms);
  }

  @Override
  public void remove(final String nameCode) {
    checkNotNull(nameCode);
    ensureEnabled();
    log.debug("Removing record for: {}", nameCode);
    store.remove(nameCode);
  }

  @Override
  public void removeWithUserId(final String userId) {
    checkNotNull(userId);
    ensureEnabled();
    log.debug("Removing record for: UserId {} in all realms", userId);
    store.removeWithUserId(userId);
  }

  @Override
  public void removeAll() {
    // The message is logged before the enabled check, so it appears even when the call then fails.
    log.info("Removing all records");
    ensureEnabled();
    store.clear();
  }

  /**
   * A record counts as invalid when getUserStatus throws UserNotFoundException for its principals.
   * It is then removed by user name across all of its realms through remove(String, Set), which
   * repeats the enabled check. Other exceptions propagate and stop the sweep.
   */
  @Override
  public void removeInvalid() {
    log.debug("Removing invalid records");
    ensureEnabled();

    int count = 0;
    for (UserTokenRecord record : store.records()) {
      try {
        principalsHelper.getUserStatus(record.getPrincipals());
      }
      catch (UserNotFoundException e) {
        remove(record.getUserName(), record.getPrincipals().getRealmNames());
        count++;
      }
    }

    log.debug("Removed {} invalid records", count);
  }
}
