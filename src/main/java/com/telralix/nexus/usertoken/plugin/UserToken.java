/*
 * Holds a name-code and pass-code pair used as a Shiro authentication token, with the name-code as
 * principal and the pass-code chars as credentials. Both constructors lead into validate(). Every
 * instance therefore has a non-empty name-code with no ':', a non-empty pass-code, and a rendered
 * length of at most 57. parse() splits a trimmed "name:pass" string at its first separator, and
 * render() joins the codes back the same way.
 */
package com.telralix.nexus.usertoken.plugin;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.shiro.authc.AuthenticationToken;
import org.sonatype.sisu.goodies.common.InternalAccessible;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * User token.
 */
public class UserToken
    implements Serializable, AuthenticationToken
{
  /**
   * The separator joins the codes in render() and splits them in parse(). It is barred from
   * name-codes but not from pass-codes, so parse("ab:c:d") yields name-code "ab" and pass-code
   * "c:d".
   */
  public static final char SEPARATOR = ':';

  private final String nameCode;

  private final char[] passCode;

  @InternalAccessible
  public UserToken(final String nameCode, final char[] passCode) {
    this.nameCode = checkNotNull(nameCode);
    this.passCode = checkNotNull(passCode);

    validate();
  }

  @InternalAccessible
  public UserToken(final String nameCode, final String passCode) {
    // checkNotNull runs before toCharArray, so a null pass-code fails through checkNotNull, just
    // as in the char[] constructor.
    this(nameCode, checkNotNull(passCode).toCharArray());
  }

  private void validate() {
    checkArgument(!nameCode.isEmpty(), "Name-code must not be empty");
    checkArgument(nameCode.indexOf(SEPARATOR) == -1, "Name-code must not contain a '%s' char", SEPARATOR);

    checkArgument(passCode.length != 0, "Pass-code must not be empty");

    // length() counts the separator, so a 6-33 token of 8 + 44 + 1 = 53 chars passes.
    checkArgument(length() <= 57, "Length of token must not exceed 57 chars");
  }

  public static UserToken parse(String token) {
    checkNotNull(token);

    token = token.trim();

    int i = token.indexOf(SEPARATOR);

    checkArgument(i != -1, "Missing separator");

    checkArgument(i != 0, "Missing name-code");

    // Rejects a trailing separator, as in "abc:", where i+1 equals the length 4.
    checkArgument(i+1 < token.length(), "Missing pass-code");

    String nameCode = token.substring(0, i);
    String passCode = token.substring(i+1, token.length());

    return new UserToken(nameCode, passCode);
  }

  public String getNameCode() {
    return nameCode;
  }

  /**
   * Returns the stored array itself rather than a copy, so writes into it change this token's
   * equals and hashCode.
   */
  public char[] getPassCode() {
    return passCode;
  }

  public String render() {
    return getNameCode() + SEPARATOR + String.valueOf(getPassCode());
  }

  public int length() {
    return getNameCode().length() + getPassCode().length + 1;
  }

  @Override
  public String toString() {
    // just show name, never the pass-code
    return this.getClass().getSimpleName() + "{" +
        "nameCode='" + nameCode + '\'' +
        '}';
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    UserToken that = (UserToken) obj;
    if (!nameCode.equals(that.nameCode)) {
      return false;
    }
    if (!Arrays.equals(passCode, that.passCode)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = nameCode.hashCode();
    result = 31 * result + Arrays.hashCode(passCode);
    return result;
  }

  @Override
  public Object getPrincipal() {
    return getNameCode();
  }

  @Override
  public Object getCredentials() {
    return getPassCode();
  }
}
