/*
 * Backs the user-token feature with a legacy store, using the user-token capability as the holder
 * of its settings. The settings are expiration on or off, expiration days, content protection and
 * the enabled flag. Each read and write resolves that capability again through the registry. Token
 * records are created, looked up, imported and removed through UserTokenStore; most of these
 * operations first check that the capability is enabled. Lifecycle start enables the security
 * realm unless replicating and caches the protect-content flag. Creation retries on name-code
 * collisions up to a configured limit.
 */
package com.telralix.nexus.usertoken.plugin.legacy.internal;

import com.google.common.base.Throwables;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.NameCodeGenerator;
import com.telralix.nexus.usertoken.plugin.encoding.PassCodeGenerator;
import com.telralix.nexus.usertoken.plugin.helper.UserTokenHelper;
import com.telralix.nexus.usertoken.plugin.internal.UserNameHelper;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityConfiguration;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenCapabilityDescriptor;
import com.telralix.nexus.usertoken.plugin.internal.UserTokenSecurityRealmManager;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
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
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.sonatype.nexus.security.NexusSimplePrincipalCollection;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.user.UserNotFoundException;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Simple {@link UserTokenService} implementation.
 */
@Named
@Singleton
public class UserTokenServiceImpl
    extends StateGuardLifecycleSupport
    implements UserTokenService
{
  /**
   * Prefix of an injected property placeholder; joined with the suffix below it forms a key whose
   * value after ":-" is the default, so the attempt limit is 10 unless configured.
   */
  private static final String CPREFIX = "${usertoken.userTokenServiceImpl";

  /**
   * The realm of local users; a subject with no principal from it is an external user.
   */
  private static final String LOCAL_REALM = "NexusAuthenticatingRealm";

  private final SecurityHelper securityHelper;

  private final UserPrincipalsHelper principalsHelper;

  private final UserTokenStore store;

  private final SecureRandom random;

  private final CapabilityRegistry capabilities;

  private final Provider<EncodingStrategy> encodingStrategy;

  private final NameCodeGenerator nameCodeGenerator;

  private final PassCodeGenerator passCodeGenerator;

  private final UserTokenSecurityRealmManager userTokenSecurityRealmManager;

  /**
   * Number of name-code collisions tolerated in create before giving up; the constructor rejects
   * zero or negative values.
   */
  private final int maximumUniqueNameCodeAttempts;

  /**
   * Cached copy of the capability's protect-content setting, set in doStart and cleared in doStop;
   * the getter reads only this cache.
   */
  private AtomicBoolean protectContent = new AtomicBoolean(false);

  @Inject
  public UserTokenServiceImpl(
      final SecurityHelper securityHelper,
      final UserPrincipalsHelper principalsHelper,
      final CryptoHelper crypto,
      final CapabilityRegistry capabilities,
      final UserTokenStore store,
      final Provider<EncodingStrategy> encodingStrategy,
      final NameCodeGenerator nameCodeGenerator,
      final PassCodeGenerator passCodeGenerator,
      final UserTokenSecurityRealmManager userTokenSecurityRealmManager,
      final @Named(CPREFIX + ".maximumUniqueNameCodeAttempts:-10}") int maximumUniqueNameCodeAttempts)
  {
    this.securityHelper = checkNotNull(securityHelper);
    this.principalsHelper = checkNotNull(principalsHelper);
    this.capabilities = checkNotNull(capabilities);
    this.store = checkNotNull(store);
    // One SecureRandom is created here and reused to salt every generated name code.
    this.random = checkNotNull(crypto).createSecureRandom();
    this.encodingStrategy = checkNotNull(encodingStrategy);
    this.nameCodeGenerator = checkNotNull(nameCodeGenerator);
    this.passCodeGenerator = checkNotNull(passCodeGenerator);
    this.userTokenSecurityRealmManager = checkNotNull(userTokenSecurityRealmManager);
    checkArgument(maximumUniqueNameCodeAttempts > 0);
    this.maximumUniqueNameCodeAttempts = maximumUniqueNameCodeAttempts;
    log.debug("Maximum unique name-code attempts: {}", maximumUniqueNameCodeAttempts);
  }

  /**
   * Queries the registry, including capabilities that are not exposed, and takes the first
   * reference of the user-token type; if none exists, every caller fails with
   * IllegalStateException.
   */
  private CapabilityReference capabilityReference() {
    Collection<? extends CapabilityReference> refs = capabilities.get(
        CapabilityReferenceFilterBuilder
            .capabilities()
            .includeNotExposed()
            .withType(UserTokenCapabilityDescriptor.TYPE));
    checkState(!refs.isEmpty(), "User-token capability has been removed");
    return refs.iterator().next();
  }

  @Override
  public boolean isExpirationEnabled() {
    // A missing property yields false, because Boolean.parseBoolean(null) returns false.
    return Boolean.parseBoolean(capabilityReference().context().properties().get("expirationEnabled"));
  }

  @Override
  public void setExpirationEnabled(final boolean enable) {
    // Skips the registry update when the value already matches, so no capability update is issued
    // for a no-op.
    if (isExpirationEnabled() == enable) {
      return; // unchanged
    }

    CapabilityContext cctx = capabilityReference().context();
    // Copies all current properties into a configuration object, so only the expiration flag
    // changes and the other settings are written back unchanged.
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
    config.setExpirationEnabled(enable);
    try {
      capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
    }
    catch (Exception e) {
      // Checked exceptions from the registry are wrapped in RuntimeException so the interface
      // method need not declare them; unchecked ones pass through as they are.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public Optional<Integer> getExpirationDays() {
    // An absent or empty property means no day count is configured; a non-numeric value makes
    // Integer.parseInt throw NumberFormatException.
    String expirationTimeString = capabilityReference().context().properties().get("expirationDays");
    if (expirationTimeString == null || expirationTimeString.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(Integer.parseInt(expirationTimeString));
  }

  @Override
  public Optional<Long> calculateExpirationTimestamp() {
    // With no record for the current user there is nothing to expire, so the result is empty
    // rather than an exception.
    UserTokenRecord userTokenRecord = getCurrentUserToken();
    if (userTokenRecord == null) {
      return Optional.empty();
    }

    // Throws IllegalStateException when the day count is missing, even if expiration itself is
    // turned off.
    int expirationDays = getExpirationDaysWithValidation();

    return Optional.of(UserTokenHelper.getExpirationTimeStamp(userTokenRecord, expirationDays));
  }

  @Override
  public void setExpirationDays(final int expirationDays) {
    // An absent day count compares as 0, so setting 0 when nothing is configured returns without
    // writing.
    if (getExpirationDays().orElse(0) == expirationDays) {
      return; // unchanged
    }

    CapabilityContext cctx = capabilityReference().context();
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
    config.setExpirationDays(expirationDays);
    try {
      capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isEnabled() {
    // Fetches the capability again from the registry by id to read its current enabled state
    // rather than the one from the reference lookup.
    return capabilities.get(capabilityReference().context().id()).context().isEnabled();
  }

  @Override
  public void setEnabled(final boolean enable) {
    log.debug("Enabled: {}", enable);
    try {
      if (enable) {
        capabilities.enable(capabilityReference().context().id());
      }
      else {
        capabilities.disable(capabilityReference().context().id());
      }
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Guard used at the start of most public operations; it throws IllegalStateException while the
   * capability is disabled.
   */
  private void ensureEnabled() {
    checkState(isEnabled(), "User-token feature is not enabled");
  }

  @Override
  public boolean isProtectContent() {
    return protectContent.get();
  }

  @Override
  public void setProtectContent(final boolean enable) {
    // Only the capability configuration is written here; the cached flag that isProtectContent
    // reads is set from that configuration in doStart.
    if (isProtectContent() != enable) {
      CapabilityContext cctx = capabilityReference().context();
      UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(cctx.properties());
      config.setProtectContent(enable);
      try {
        capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
      }
      catch (Exception e) {
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public boolean isRealmConfigured() {
    return userTokenSecurityRealmManager.isSecurityRealmActive();
  }

  @Override
  public EncodingStrategy getEncodingStrategy() {
    return encodingStrategy.get();
  }

  @Override
  public int getRecordCount() {
    return store.size();
  }

  /**
   * Runs on lifecycle start; the realm is enabled first, then the protect-content flag is loaded
   * from the capability into the cache.
   */
  @Override
  protected void doStart() throws Exception {
    // the security realm is not enabled while replicating
    if (!EventHelper.isReplicating()) {
      userTokenSecurityRealmManager.enableSecurityRealm();
    }
    UserTokenCapabilityConfiguration config = new UserTokenCapabilityConfiguration(
        capabilityReference().context().properties());
    log.debug("Protect content: {}", config.isProtectContent());
    protectContent.set(config.isProtectContent());
  }

  @Override
  protected void doStop() throws Exception {
    // Resets the cached flag so a stopped service reports content protection as off.
    protectContent.set(false);
  }

  @Override
  public UserTokenRecord current(final boolean create) {
    ensureEnabled();
    PrincipalCollection principals = securityHelper.subject().getPrincipals();
    String userName = getUserName(principals);
    UserTokenRecord record = doGet(userName, principals.getRealmNames());
    if (isExpired(record)) {
      return null;
    }
    // A new record is created only when none exists and the caller asked for one.
    if (record == null && create) {
      record = create(principals);
    }
    return record;
  }

  /**
   * For a NexusSimplePrincipalCollection whose realm is case-insensitive, the name is lowercased,
   * so "Alice" and "alice" map to the same record; other collections keep the name as given.
   */
  private static String getUserName(final PrincipalCollection principals) {
    String userName = UserNameHelper.get(principals);
    if (principals instanceof NexusSimplePrincipalCollection nexusSimplePrincipalCollection) {
      return nexusSimplePrincipalCollection.isRealmCaseSensitive() ? userName : userName.toLowerCase();
    }
    return userName;
  }

  @Override
  public UserTokenRecord get(final String userName) {
    checkNotNull(userName);
    ensureEnabled();
    log.debug("Getting record for: {}", userName);
    // Scans every stored record and returns the first whose user name matches exactly, in any
    // realm; there is no case folding here.
    return store.records().stream()
        .filter(record -> userName.equals(record.getUserName()))
        .findFirst()
        .orElse(null);
  }

  @Override
  public UserTokenRecord lookup(final String nameCode) {
    checkNotNull(nameCode);
    ensureEnabled();
    log.debug("Looking up record for: {}", nameCode);
    // Name codes are the store key, so this is a direct lookup rather than a scan.
    return store.get(nameCode);
  }

  @Override
  public UserTokenRecord get(String userName, String realm) {
    ensureEnabled();

    return doGet(userName, realm);
  }

  @Override
  public List<UserTokenRecord> get(@Nullable Date since) {
    ensureEnabled();
    return store.get(since);
  }

  /**
   * Single-realm lookup shared by the public get(userName, realm); both arguments must be
   * non-null.
   */
  private UserTokenRecord doGet(String userName, String realm) {
    checkNotNull(userName);
    checkNotNull(realm);
    log.debug("Getting record for: {} and realm {}", userName, realm);

    return store.get(userName, realm);
  }

  /**
   * Matches a record belonging to the user in any of the given realms.
   */
  private UserTokenRecord doGet(String userName, Set<String> realms) {
    checkNotNull(userName);
    checkNotNull(realms);
    if (log.isDebugEnabled()) {
      log.debug("Getting record for: {} and any of the realms {}", userName, String.join(",", realms));
    }

    return store.get(userName, realms);
  }

  private String createNameCode(final String userName) {
    try {
      // Appending a fresh random long to the user name gives the generator a different input on
      // each attempt, so a retry after a collision produces a new name code.
      return nameCodeGenerator.generate(encodingStrategy.get(), userName + '#' + random.nextLong());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Pass codes depend only on the encoding strategy, not on the user.
   */
  private char[] createPassCode() {
    try {
      return passCodeGenerator.generate(encodingStrategy.get());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public UserTokenRecord create(final PrincipalCollection principals) {
    checkNotNull(principals);
    ensureEnabled();

    log.debug("Creating user-token record for: {}", principals);

    // The pass code is generated once and reused across retries; only the name code changes after
    // a collision.
    char[] passCode = createPassCode();
    // Uses the raw name from UserNameHelper, without the lowercasing that getUserName applies.
    String userName = UserNameHelper.get(principals);

    int count = 0;
    while (true) {
      String nameCode = createNameCode(userName);
      try {
        UserToken token = new UserToken(nameCode, passCode);
        UserTokenRecord record = store.newUserTokenRecord(principals, token);

        // The store signals a name code that is already taken by throwing
        // DuplicateUserTokenException, which drives the retry loop.
        store.add(record);

        log.debug("Added record mapping: {} -> {}", userName, nameCode);

        return record;
      }
      catch (DuplicateUserTokenException e) {
        // extremely low chance, but it can happen; if it does, try again
        count++;
        // The count rises on each collision and the check runs before the next try; with the
        // default of 10, ten collisions still allow a retry and the eleventh throws, so at most
        // eleven name codes are tried.
        checkState(count <= maximumUniqueNameCodeAttempts,
            "Failed to create user-token record; giving up after %s attempts", count);

        log.debug("Detected name-code collision for '{}'; retrying", nameCode);
        try {
          // short pause before the next attempt
          Thread.sleep(100);
        }
        catch (InterruptedException e1) {
          // INTENTIONALLY: ignore this so we attempt to retry
        }
      }
    }
  }

  @Override
  public void insert(UserTokenRecordXO userTokenRecordXO, boolean overwrite) throws DuplicateUserTokenException {
    // Import path: the name code, pass code and creation time come from the transfer object, and
    // there is no enabled check.
    UserToken token = new UserToken(userTokenRecordXO.getNameCode(), userTokenRecordXO.getPassCode());
    SimplePrincipalCollection principals = new SimplePrincipalCollection();
    // Rebuilds the principal collection realm by realm, so each principal stays attached to the
    // realm it was exported under.
    userTokenRecordXO.getPrincipalCollection().keySet().forEach(realmName -> {
      userTokenRecordXO.getPrincipalCollection().get(realmName).forEach(principal -> {
        principals.add(principal, realmName);
      });
    });
    UserTokenRecord record =
        store.newUserTokenRecord(principals, token, userTokenRecordXO.getCreated());

    // Overwrite replaces any matching record; otherwise store.add is used and a duplicate surfaces
    // as DuplicateUserTokenException to the caller.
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
  public void remove(final String userName) {
    checkNotNull(userName);
    ensureEnabled();
    log.debug("Removing records for: {} in all realms", userName);
    // Removes the user's records in every realm, unlike the realm-scoped overloads below.
    store.removeWithUserId(userName);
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
  public void removeAll() {
    // The log line is written before the enabled check, so it appears even when the call then
    // fails.
    log.info("Removing all records");
    ensureEnabled();
    store.clear();
  }

  @Override
  public void removeInvalid() {
    log.debug("Removing invalid records");
    ensureEnabled();

    int count = 0;
    for (UserTokenRecord record : store.records()) {
      try {
        // Only the lookup outcome matters; a UserNotFoundException marks the record's user as
        // gone, and any other exception ends the sweep.
        principalsHelper.getUserStatus(record.getPrincipals());
      }
      catch (UserNotFoundException e) {
        // Removal goes through the public overload, which checks again that the feature is
        // enabled.
        remove(record.getUserName(), record.getPrincipals().getRealmNames());
        count++;
      }
    }

    log.debug("Removed {} invalid records", count);
  }

  @Override
  public boolean isExternalUser() {
    // A subject is external when it holds no principal from the local realm.
    return securityHelper.subject().getPrincipals().fromRealm(LOCAL_REALM).isEmpty();
  }

  @Override
  public boolean isExpired(UserTokenRecord tokenRecord) {
    // A null record or disabled expiration is never expired; when expiration is on but days are
    // missing, the validation below throws.
    if (!isExpirationEnabled() || tokenRecord == null) {
      return false;
    }

    int expirationDays = getExpirationDaysWithValidation();

    return UserTokenHelper.isTokenExpired(tokenRecord, expirationDays);
  }

  /**
   * Replaces the current subject's token: any existing record is removed before a new one is
   * created, and the returned value is the record found before removal, null if there was none.
   */
  @Override
  public UserTokenRecord create() {
    ensureEnabled();

    PrincipalCollection principals = securityHelper.subject().getPrincipals();

    String userName = getUserName(principals);
    UserTokenRecord record = doGet(userName, principals.getRealmNames());
    if (record != null) {
      remove(userName, principals.getRealmNames());
    }

    create(principals);

    return record;
  }

  /**
   * Turns a missing day count into IllegalStateException for callers that need a number.
   */
  private Integer getExpirationDaysWithValidation() {
    return getExpirationDays()
        .orElseThrow(() -> new IllegalStateException(
            "User Token Expiration is enabled, but Expiration Days value is missing"));
  }

  @Override
  public UserTokenRecord getByUserToken(final UserToken token) {
    // Finds the record by name code, then compares the pass codes in constant time. Returns null
    // for an unknown name code or a mismatch. This does not call ensureEnabled.
    UserTokenRecord record = store.get(token.getNameCode());
    // Both char arrays are turned into UTF-8 bytes before comparing, so the comparison is done on
    // byte arrays.
    if (record != null && MessageDigest.isEqual(new String(token.getPassCode()).getBytes(StandardCharsets.UTF_8),
        new String(record.getPassCode()).getBytes(StandardCharsets.UTF_8))) {
      return record;
    }
    return null;
  }

  @Override
  public void remove(final PrincipalCollection principal) {
    // Takes the name from UserNameHelper without the case folding used for the current subject,
    // then removes across all realms in the collection.
    String userName = UserNameHelper.get(principal);
    remove(userName, principal.getRealmNames());
  }

  @Override
  public void cleanup() {
    log.debug("Cleaning up expired tokens legacy.");
    // With expiration off, no record is removed regardless of age.
    if (!isExpirationEnabled()) {
      log.debug("User token expiration disabled.");
      return; // if no expiration date then nothing to expire
    }

    Optional<Integer> expiration = getExpirationDays();
    if (!expiration.isPresent()) {
      log.debug("User token expiration in days not set.");
      return;
    }

    // The cutoff is now minus the configured days; for example, with 30 days, a run on the first
    // of a month uses a cutoff 30 days earlier, and that instant is passed to the store.
    OffsetDateTime expirationDate = OffsetDateTime.now().minusDays(expiration.get());

    store.remove(expirationDate);
  }

  /**
   * Unlike current, this returns the record without an expiry check and never creates one.
   */
  public UserTokenRecord getCurrentUserToken() {
    ensureEnabled();

    PrincipalCollection principals = securityHelper.subject().getPrincipals();
    String userName = getUserName(principals);
    return doGet(userName, principals.getRealmNames());
  }
}
