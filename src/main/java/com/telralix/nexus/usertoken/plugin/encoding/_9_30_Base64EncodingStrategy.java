/*
 * Nine name-code bytes and 30 pass-code bytes give 12- and 40-char codes, so a rendered token is
 * 12 + 1 + 40 = 53 chars, within UserToken's 57.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * {@link EncodingStrategy} using name-code of 9 bytes, pass-code of 30 bytes.
 */
@Named(_9_30_Base64EncodingStrategy.ID)
@Singleton
public class _9_30_Base64EncodingStrategy
    extends Base64EncodingStrategySupport
{
  public static final String ID = "9-30-Base64";

  @Override
  public int getNameCodeByteSize() {
    return 9;
  }

  @Override
  public int getPassCodeByteSize() {
    return 30;
  }
}
