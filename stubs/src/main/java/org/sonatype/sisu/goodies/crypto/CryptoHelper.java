/*
 * Stand-in for the host's API (the repository manager cannot be had here): crypto factory over JCA.
 */
package org.sonatype.sisu.goodies.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class CryptoHelper
{
  public MessageDigest createDigest(final String algorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(algorithm);
  }
}
