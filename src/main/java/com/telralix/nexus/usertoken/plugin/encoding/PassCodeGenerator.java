package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * Generates pass-codes using a specific algorithm.
 */
public interface PassCodeGenerator
{
  /**
   * char[] so the result can become a UserToken pass-code directly.
   */
  char[] generate(EncodingStrategy encoding) throws Exception;
}
