package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Named;
import javax.inject.Singleton;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Makes password-based AES ciphers, as used to export and import user-token records.
 */
@Named
@Singleton
public class PbeCipherProvider
{
  private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";

  private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

  private static final int ITERATIONS = 10000;

  private static final int KEY_SIZE = 256;

  /**
   * The key is derived from the password and salt; the IV is taken as given. A missing password
   * fails here.
   */
  public PbeCipher create(final String password, final String salt, final String iv) throws Exception {
    checkArgument(!Strings.isNullOrEmpty(password), "Password is required");
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_SIZE);
    byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
    return new PbeCipher(new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Encrypts and decrypts with one key and IV; failures are thrown unchecked.
   */
  public static class PbeCipher
  {
    private final SecretKeySpec key;

    private final IvParameterSpec iv;

    private PbeCipher(final SecretKeySpec key, final IvParameterSpec iv) {
      this.key = key;
      this.iv = iv;
    }

    public byte[] encrypt(final byte[] bytes) {
      return transform(Cipher.ENCRYPT_MODE, bytes);
    }

    public byte[] decrypt(final byte[] bytes) {
      return transform(Cipher.DECRYPT_MODE, bytes);
    }

    private byte[] transform(final int mode, final byte[] bytes) {
      try {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, key, iv);
        return cipher.doFinal(bytes);
      }
      catch (Exception e) {
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
  }
}
