/*
 * Stand-in for the host's API (the repository manager cannot be had here): crypto factory over JCA.
 */
package org.sonatype.nexus.crypto;

import java.security.SecureRandom;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class CryptoHelper
{
  public SecureRandom createSecureRandom() {
    return new SecureRandom();
  }
}
