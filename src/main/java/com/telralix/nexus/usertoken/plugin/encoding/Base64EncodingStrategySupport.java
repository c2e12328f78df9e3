/*
 * Supplies the Base64 half of an EncodingStrategy. Subclasses give only the byte sizes, and this
 * class derives the expected text lengths and encodes byte arrays for both codes through the same
 * Tokens call.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import org.sonatype.nexus.util.Tokens;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.SimpleFormat;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Support for {@link EncodingStrategy} implementations using {@code Base64} encoding.
 */
public abstract class Base64EncodingStrategySupport
    extends ComponentSupport
    implements EncodingStrategy
{
  /**
   * Integer division floors. 6 bytes give 8 chars, 33 give 44, 9 give 12 and 30 give 40. Each of
   * these sizes is a multiple of 3, so the result matches the unpadded encoded length exactly.
   */
  private int base64Length(final int n) {
    // NOTE: Assume Base64 string lengths do not use padding characters

    return (n * 4) / 3;
  }

  @Override
  public int getNameCodeLength() {
    return base64Length(getNameCodeByteSize());
  }

  @Override
  public String encodeNameCodeBytes(final byte[] bytes) {
    checkNotNull(bytes);
    // Empty input is rejected, so an encoded name-code always comes from at least one byte.
    checkArgument(bytes.length > 0);
    return Tokens.encodeBase64String(bytes);
  }

  @Override
  public int getPassCodeLength() {
    return base64Length(getPassCodeByteSize());
  }

  @Override
  public String encodePassCodeBytes(final byte[] bytes) {
    checkNotNull(bytes);
    checkArgument(bytes.length > 0);
    return Tokens.encodeBase64String(bytes);
  }

  @Override
  public String toString() {
    return SimpleFormat.format("%s-%s+Base64",
        getNameCodeByteSize(),
        getPassCodeByteSize()
    );
  }
}
