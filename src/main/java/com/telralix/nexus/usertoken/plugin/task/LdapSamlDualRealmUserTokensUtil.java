/*
 * Static helpers that detect user token records whose principals span exactly the LDAP and SAML
 * realms. It also holds the realm name constants shared by the token maintenance tasks.
 */
package com.telralix.nexus.usertoken.plugin.task;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import org.apache.shiro.subject.PrincipalCollection;

public class LdapSamlDualRealmUserTokensUtil
{
  public static final String SAML_REALM_NAME = "SamlRealm";

  public static final String LDAP_REALM_NAME = "LdapRealm";

  private LdapSamlDualRealmUserTokensUtil() {
  }

  /**
   * Returns false for an empty collection and stops at the first record that matches.
   */
  public static boolean hasLdapSamlDualRealmUserTokens(final Collection<UserTokenRecord> userTokenRecords) {
    return userTokenRecords.stream().anyMatch(LdapSamlDualRealmUserTokensUtil::isLdapAndSamlRealm);
  }

  /**
   * A record matches only when its realm set has exactly two entries, LdapRealm and SamlRealm.
   * Three realms including both, or only one of them, gives false. A null principal collection or
   * realm set also gives false, but a null record throws because Optional.of rejects null.
   */
  public static boolean isLdapAndSamlRealm(final UserTokenRecord userToken) {
    return Optional.of(userToken)
        .map(UserTokenRecord::getPrincipals)
        .map(PrincipalCollection::getRealmNames)
        .filter(realms -> realms.size() == 2)
        .map(realms -> realms.containsAll(Arrays.asList(LDAP_REALM_NAME, SAML_REALM_NAME))).orElse(false);
  }
}
