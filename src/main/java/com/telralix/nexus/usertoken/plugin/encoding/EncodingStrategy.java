package com.telralix.nexus.usertoken.plugin.encoding;

/**
 * Strategy for encoding name and pass codes when creating {@link UserToken}.
 */
public interface EncodingStrategy
{
  /**
   * Default encoding strategy component name.
   */
  final String DEFAULT = "default";
  
  //
  // Name-Code
  //

  /**
   * Get name-code byte size.
   */
  int getNameCodeByteSize();

  /**
   * Get name-code length.
   */
  int getNameCodeLength();

  /**
   * Encode name-code bytes.
   */
  String encodeNameCodeBytes(final byte[] bytes);

  //
  // Pass-Code
  //

  /**
   * Get pass-code byte size.
   */
  int getPassCodeByteSize();

  /**
   * Get pass-code length.
   */
  int getPassCodeLength();

  /**
   * Encode pass-code bytes.
   */
  String encodePassCodeBytes(final byte[] bytes);
}
