package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Preconditions;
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

  private boolean protectContent;

  public UserTokenCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    this.protectContent = parseBoolean(properties.get(PROTECT_CONTENT), DEFAULT_PROTECT_CONTENT);
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public UserTokenCapabilityConfiguration setProtectContent(final boolean protectContent) {
    this.protectContent = protectContent;
    return this;
  }

  @Override
  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    props.put(PROTECT_CONTENT, String.valueOf(protectContent));
    return props;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        PROTECT_CONTENT + '=' + protectContent +
        '}';
  }
}
