/*
 * Derives a name-code from an input string. A SHA1 digest of the input bytes is encoded by the
 * given strategy and cut to that strategy's name-code length. The same input and strategy always
 * give the same name-code.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link NameCodeGenerator} implementation.
 */
@Named
public class NameCodeGeneratorImpl
    extends ComponentSupport
    implements NameCodeGenerator
{
  private final CryptoHelper crypto;

  @Inject
  public NameCodeGeneratorImpl(final CryptoHelper crypto) {
    this.crypto = checkNotNull(crypto);
  }

  private MessageDigest createDigest() throws NoSuchAlgorithmException {
    return crypto.createDigest("SHA1");
  }

  @Override
  public String generate(final EncodingStrategy encoding, final String input) throws Exception {
    checkNotNull(encoding);
    checkNotNull(input);
    
    MessageDigest digest = createDigest();
    byte[] bytes = digest.digest(input.getBytes());
    // The digest is 20 bytes regardless of getNameCodeByteSize(), which only sets where the
    // encoded value is cut: 8 chars for 6-33, 12 for 9-30.
    String value = encoding.encodeNameCodeBytes(bytes);

    // truncate the encoded value to what is requested
    return value.substring(0, encoding.getNameCodeLength());
  }
}
