/*
 * Holds the user token capability's settings, read from and written back to a string property map:
 * protectContent, expirationEnabled and an optional expirationDays. Missing booleans fall back to
 * false, and the day count stays null when it is absent or empty. Setters return this so calls can
 * be chained. asMap omits the day count while it is null, so a round trip keeps it unset.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * User token capability configuration.
 */
public class UserTokenCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String PROTECT_CONTENT = "protectContent";

  @NonNls
  public static final boolean DEFAULT_PROTECT_CONTENT = false;

  @NonNls
  public static final String EXPIRATION_ENABLED = "expirationEnabled";

  @NonNls
  public static final boolean DEFAULT_EXPIRATION_ENABLED = false;

  @NonNls
  public static final String EXPIRATION_DAYS = "expirationDays";

  private boolean protectContent;

  private boolean expirationEnabled;

  /**
   * Null while no day count is set.
   */
  private Integer expirationDays;

  public UserTokenCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    // A missing key falls back to the given default, which here is false.
    this.protectContent = parseBoolean(properties.get(PROTECT_CONTENT), DEFAULT_PROTECT_CONTENT);
    this.expirationEnabled = parseBoolean(properties.get(EXPIRATION_ENABLED), DEFAULT_EXPIRATION_ENABLED);
    String days = properties.get(EXPIRATION_DAYS);
    // "30" yields 30, while null or "" leaves the value unset; non-numeric text such as "abc"
    // makes Integer.valueOf throw NumberFormatException.
    this.expirationDays = Strings.isNullOrEmpty(days) ? null : Integer.valueOf(days);
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public UserTokenCapabilityConfiguration setProtectContent(final boolean protectContent) {
    this.protectContent = protectContent;
    return this;
  }

  public boolean isExpirationEnabled() {
    return expirationEnabled;
  }

  public UserTokenCapabilityConfiguration setExpirationEnabled(final boolean expirationEnabled) {
    this.expirationEnabled = expirationEnabled;
    return this;
  }

  public Integer getExpirationDays() {
    return expirationDays;
  }

  /**
   * This takes a primitive int, so once a day count is set it cannot be cleared back to null
   * through this setter.
   */
  public UserTokenCapabilityConfiguration setExpirationDays(final int expirationDays) {
    this.expirationDays = expirationDays;
    return this;
  }

  @Override
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    // For example, protectContent true, expirationEnabled false and no day count give
    // {protectContent=true, expirationEnabled=false}.
    props.put(PROTECT_CONTENT, String.valueOf(protectContent));
    props.put(EXPIRATION_ENABLED, String.valueOf(expirationEnabled));
    if (expirationDays != null) {
      props.put(EXPIRATION_DAYS, String.valueOf(expirationDays));
    }
    return props;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        PROTECT_CONTENT + '=' + protectContent +
        ", " + EXPIRATION_ENABLED + '=' + expirationEnabled +
        ", " + EXPIRATION_DAYS + '=' + expirationDays +
        '}';
  }
}
