/*
 * Six name-code bytes and 33 pass-code bytes give 8- and 44-char codes, so a rendered token is 8 +
 * 1 + 44 = 53 chars, within UserToken's 57.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * {@link EncodingStrategy} using nameCode of 6 bytes, passCode of 33 bytes.
 */
@Named(_6_33_Base64EncodingStrategy.ID)
@Singleton
public class _6_33_Base64EncodingStrategy
    extends Base64EncodingStrategySupport
{
  public static final String ID = "6-33-Base64";

  @Override
  public int getNameCodeByteSize() {
    return 6;
  }

  @Override
  public int getPassCodeByteSize() {
    return 33;
  }
}
