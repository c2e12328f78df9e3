package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * Generates name-codes using a specific algorithm.
 */
public interface NameCodeGenerator
{
  /**
   * Generate name-code based on an input string.
   *
   * @param input username or token to encode.
   * @return name-code
   */
  String generate(final EncodingStrategy encoding, final String input) throws Exception;
}
