/*
 * Backs the user token store with the API key service and keeps every token under the single
 * DOMAIN name. Before a token is written or looked up, encode flattens it into one char array.
 * Every key read back passes through convert, which runs decode and wraps the result in a
 * UserTokenRecordData. Principals are the lookup key for get, remove, update and addOrReplace,
 * while getByUserToken searches by the encoded token itself.
 */
package com.telralix.nexus.usertoken.plugin.apikey.store.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.apikey.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.security.authc.apikey.ApiKey;
import org.sonatype.nexus.security.authc.apikey.ApiKeyLowLevelService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * User Token Store implementation that uses the {@link ApiKeyLowLevelService}.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, cloud = true)
@Primary
@Qualifier("default")
public class UserTokenStoreImpl
    extends ComponentSupport
    implements UserTokenStore
{

  /**
   * Every service call except remove(before) passes this name, which keeps these keys apart from
   * keys stored under other domain names.
   */
  public static final String DOMAIN = "User-Token-Realm";

  private ApiKeyLowLevelService apiKeyService;

  @Autowired
  public UserTokenStoreImpl(final ApiKeyLowLevelService apiKeyService) {
    this.apiKeyService = Preconditions.checkNotNull(apiKeyService);
  }

  @Override
  public void add(final UserTokenRecord record) throws DuplicateUserTokenException {
    try {
      apiKeyService.persistApiKey(DOMAIN, record.getPrincipals(), encode(record.getUserToken()),
          DateHelper.toOffsetDateTime(record.getCreated()));
    } catch (DuplicateKeyException e) {
      // Turns the data store's duplicate key error into the store's own checked exception, with
      // the principals' text as its message.
      throw new DuplicateUserTokenException(record.getPrincipals().toString());
    }
  }

  @Override
  public void addOrReplace(final UserTokenRecord record) {
    // Deleting first clears any key these principals already hold, so the following persist writes
    // a fresh entry instead of meeting the old one.
    apiKeyService.deleteApiKey(DOMAIN, record.getPrincipals());
    apiKeyService.persistApiKey(DOMAIN, record.getPrincipals(), encode(record.getUserToken()),
        DateHelper.toOffsetDateTime(record.getCreated()));
  }

  @Override
  public List<UserTokenRecord> get(final OffsetDateTime createdSince) {
    if (createdSince == null) {
      // A null date means no filter. The cast holds because records() builds its result with
      // Collectors.toList().
      return (List<UserTokenRecord>) records();
    }
    return apiKeyService.browseByCreatedDate(DOMAIN, createdSince).stream().map(UserTokenStoreImpl::convert)
        .collect(Collectors.toList());
  }

  @Override
  public Collection<UserTokenRecord> records() {
    return apiKeyService.browse(DOMAIN).stream().map(UserTokenStoreImpl::convert).collect(Collectors.toList());
  }

  @Override
  public UserTokenRecord get(final String userName, final String realm) {
    // Builds a single-principal collection from the user name and realm and looks it up; a missing
    // key yields null.
    return apiKeyService.getApiKey(DOMAIN, new SimplePrincipalCollection(userName, realm)).map(UserTokenStoreImpl::convert).orElse(null);
  }

  @Override
  public UserTokenRecord get(final PrincipalCollection principals) {
    return apiKeyService.getApiKey(DOMAIN, principals).map(UserTokenStoreImpl::convert).orElse(null);
  }

  @Override
  public int size() {
    return apiKeyService.count(DOMAIN);
  }

  @Override
  public UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken token) {
    // Stamps the record with the current time by calling the Date constructor directly, instead of
    // going through the interface default.
    return new UserTokenRecordData(principals, token, new Date());
  }

  @Override
  public UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken token, final OffsetDateTime created) {
    return new UserTokenRecordData(principals, token, created);
  }

  @Override
  public int remove(final String userName, final String realm) {
    return apiKeyService.deleteApiKey(DOMAIN, new SimplePrincipalCollection(userName, realm));
  }

  @Override
  public int remove(final String userName, final Set<String> realms) {
    // Runs one delete per realm and adds up the counts; an empty set deletes nothing and returns
    // 0.
    return realms.stream().map(realm -> remove(userName, realm)).mapToInt(Integer::intValue).sum();
  }

  @Override
  public int remove(final PrincipalCollection principal) {
    return apiKeyService.deleteApiKey(DOMAIN, principal);
  }

  @Override
  public int clear() {
    return apiKeyService.deleteApiKeys(DOMAIN);
  }

  @Override
  public UserTokenRecord getByUserToken(final UserToken token) {
    // Encodes the token exactly as add does, so the lookup matches the stored form.
    return apiKeyService.getApiKeyByToken(DOMAIN, encode(token)).map(UserTokenStoreImpl::convert).orElse(null);
  }

  @Override
  public int remove(final OffsetDateTime before) {
    return apiKeyService.deleteApiKeys(before);
  }

  @Override
  public void update(final UserTokenRecord from, final PrincipalCollection newPrincipal) {
    // The key is found by the record's current principals. If none exists, the call only logs and
    // the store is left unchanged.
    ApiKey fromApiKey = apiKeyService.getApiKey(DOMAIN, from.getPrincipals()).orElse(null);
    if (fromApiKey == null) {
      log.debug("User token not found. Not updating.");
      return;
    }
    apiKeyService.updateApiKeyRealm(fromApiKey, newPrincipal);
  }

  @Override
  public Collection<UserTokenRecord> recordsPaginated(final int page, final int pageSize) {
    // A negative page, or a page size below 1, is rejected with IllegalArgumentException before
    // the service is called.
    Preconditions.checkArgument(page >= 0, "page must be greater than or equals to 0");
    Preconditions.checkArgument(pageSize > 0, "page size must be greater than 0");
    return apiKeyService.browsePaginated(DOMAIN, page, pageSize)
        .stream()
        .map(UserTokenStoreImpl::convert)
        .collect(Collectors.toList());
  }

  /**
   * Create single token: nameCode:passCode
   */
  public static char[] encode(final UserToken token) {
    // Example: nameCode "ab" and passCode "xyz" give the 6-character array a,b,:,x,y,z; the +1 in
    // the length leaves room for the colon.
    final String nameCode = token.getNameCode();
    final char[] passCode = token.getPassCode();
    char[] apiKey = new char[nameCode.length() + token.getPassCode().length + 1];
    int startIndex = 0;
    System.arraycopy(nameCode.toCharArray(), 0, apiKey, startIndex, nameCode.length());
    startIndex += nameCode.length();
    apiKey[startIndex++] = ':';
    System.arraycopy(passCode, 0, apiKey, startIndex, passCode.length);
    return apiKey;
  }

  /**
   * Extract the nameCode and passCode back out from encoded form
   */
  public static UserToken decode(final char[] chars)
  {
    // Splits at the first colon only, so "ab:x:y" gives nameCode "ab" and passCode "x:y". Encode
    // followed by decode returns the same token only when the nameCode has no colon.
    int index = -1;
    for(int i = 0; i < chars.length; i++) {
      if (chars[i] == ':') {
        index = i;
        break;
      }
    }
    // Input with no colon, such as "abc", fails with IllegalArgumentException. Through convert,
    // that error reaches callers of get, records, recordsPaginated and getByUserToken.
    Preconditions.checkArgument(index != -1, "Unable to decode token");
    String nameCode = new String(Arrays.copyOfRange(chars, 0, index));
    char[] passCode = Arrays.copyOfRange(chars, index + 1, chars.length);
    return new UserToken(nameCode, passCode);
  }

  private static UserTokenRecord convert(final ApiKey apiKey) {
    // Keeps the key's principals and creation time and replaces the encoded characters with the
    // decoded UserToken.
    return new UserTokenRecordData(apiKey.getPrincipals(), decode(apiKey.getApiKey()), apiKey.getCreated());
  }
}
