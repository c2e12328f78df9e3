/*
 * Record tying a user's name and principals to one UserToken and its creation date; the default
 * accessors read the codes straight from that token.
 */
package com.telralix.nexus.usertoken.plugin;

import java.util.Date;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * User access code record.
 */
public interface UserTokenRecord
{
  PrincipalCollection getPrincipals();

  String getUserName();

  UserToken getUserToken();

  default String getNameCode() {
    return getUserToken().getNameCode();
  }

  default char[] getPassCode() {
    return getUserToken().getPassCode();
  }

  Date getCreated();
}
