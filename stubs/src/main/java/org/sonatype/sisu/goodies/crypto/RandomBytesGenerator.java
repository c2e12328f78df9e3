/*
 * Stand-in for the host's API (the repository manager cannot be had here): random bytes from a SecureRandom.
 */
package org.sonatype.sisu.goodies.crypto;

import java.security.SecureRandom;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class RandomBytesGenerator
{
  private final SecureRandom random = new SecureRandom();

  public byte[] generate(final int size) {
    byte[] bytes = new byte[size];
    random.nextBytes(bytes);
    return bytes;
  }
}
