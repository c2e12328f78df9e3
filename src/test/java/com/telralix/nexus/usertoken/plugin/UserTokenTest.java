/*
 * Tests the token model without a host. Tokens generated for each bundled strategy must have that
 * strategy's name and pass code lengths and survive render and parse. The UserToken constructor
 * and parse must reject malformed parts.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.NameCodeGeneratorImpl;
import com.telralix.nexus.usertoken.plugin.encoding.PassCodeGeneratorImpl;
import com.telralix.nexus.usertoken.plugin.encoding._6_33_Base64EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding._9_30_Base64EncodingStrategy;

import org.junit.jupiter.api.Test;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.crypto.RandomBytesGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The token model: generated tokens of each bundled strategy, and the rules of {@link UserToken}.
 */
class UserTokenTest
{
  private final NameCodeGeneratorImpl nameCodes = new NameCodeGeneratorImpl(new CryptoHelper());

  private final PassCodeGeneratorImpl passCodes = new PassCodeGeneratorImpl(new RandomBytesGenerator());

  @Test
  void generatedTokensHaveTheStrategyLengthsAndParseBack() throws Exception {
    // Expected lengths: an 8-character name code and a 44-character pass code for the first
    // strategy, and 12 and 40 for the second.
    assertGenerated(new _6_33_Base64EncodingStrategy(), 8, 44);
    assertGenerated(new _9_30_Base64EncodingStrategy(), 12, 40);
  }

  private void assertGenerated(final EncodingStrategy strategy, final int nameLength, final int passLength)
      throws Exception
  {
    // The name code is generated from the strategy and the string "admin#1"; the pass code comes
    // from the strategy alone.
    UserToken token = new UserToken(nameCodes.generate(strategy, "admin#1"), passCodes.generate(strategy));
    assertEquals(nameLength, token.getNameCode().length());
    assertEquals(passLength, token.getPassCode().length);
    // Surrounding spaces are added so that the round trip also shows parse ignores them.
    assertEquals(token, UserToken.parse(" " + token.render() + " "));
  }

  @Test
  void refusesWhatItsRulesRefuse() {
    // Refused: an empty name code, one containing a colon, an empty pass code, a 53-character pass
    // code, text without a colon, and an empty part on either side. Since 44-character pass codes
    // are accepted above, the length limit lies between 44 and 52.
    assertThrows(IllegalArgumentException.class, () -> new UserToken("", "pass"));
    assertThrows(IllegalArgumentException.class, () -> new UserToken("na:me", "pass"));
    assertThrows(IllegalArgumentException.class, () -> new UserToken("name", ""));
    assertThrows(IllegalArgumentException.class, () -> new UserToken("name", "p".repeat(53)));
    assertThrows(IllegalArgumentException.class, () -> UserToken.parse("namepass"));
    assertThrows(IllegalArgumentException.class, () -> UserToken.parse(":pass"));
    assertThrows(IllegalArgumentException.class, () -> UserToken.parse("name:"));
    // parse splits at the first colon, so any later colons stay in the pass code.
    assertEquals("pa:ss", String.valueOf(UserToken.parse("name:pa:ss").getPassCode()));
  }
}
