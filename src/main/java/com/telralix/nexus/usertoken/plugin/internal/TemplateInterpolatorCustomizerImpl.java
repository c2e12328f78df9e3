/*
 * Adds three value sources to a template interpolator while the user token service is enabled, so
 * templates can resolve userToken, userToken.nameCode and userToken.passCode. Each source answers
 * only its own key and, on a match, reads the current user's token from the service at lookup
 * time. Any other expression yields null, so the interpolator can try further sources.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.rest.templates.settings.api.TemplateInterpolatorCustomizer;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.interpolation.AbstractValueSource;
import org.codehaus.plexus.interpolation.Interpolator;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * {@link TemplateInterpolatorCustomizer} implementation.
 */
@Named
@Singleton
public class TemplateInterpolatorCustomizerImpl
    extends ComponentSupport
    implements TemplateInterpolatorCustomizer
{
  @NonNls
  public static final String USER_TOKEN = "userToken";

  @NonNls
  public static final String USER_TOKEN_NAME_CODE = USER_TOKEN + ".nameCode";

  @NonNls
  public static final String USER_TOKEN_PASS_CODE = USER_TOKEN + ".passCode";

  private final UserTokenService userTokens;

  @Inject
  public TemplateInterpolatorCustomizerImpl(final UserTokenService userTokens) {
    this.userTokens = Preconditions.checkNotNull(userTokens);
  }

  @Override
  public void customize(final Interpolator interpolator) {
    // When the service is disabled, no sources are added and these three expressions are left
    // unresolved by this customizer.
    if (userTokens.isEnabled()) {
      interpolator.addValueSource(new UserTokenValueSource());
      interpolator.addValueSource(new NameCodeValueSource());
      interpolator.addValueSource(new PassCodeValueSource());
    }
  }

  private UserToken currentUserToken() {
    // Called once per resolved expression, so a template using all three keys fetches the current
    // token three times.
    return userTokens.current(true).getUserToken();
  }

  private abstract class ValueSourceSupport
      extends AbstractValueSource
  {
    private final String key;

    protected ValueSourceSupport(final String key) {
      super(false);
      this.key = Preconditions.checkNotNull(key);
    }

    @Override
    public Object getValue(final String expression) {
      // Matching ignores case, so "USERTOKEN.NAMECODE" resolves the same as "userToken.nameCode".
      if (key.equalsIgnoreCase(expression)) {
        return getValue();
      }
      return null;
    }

    protected abstract Object getValue();
  }

  private class UserTokenValueSource
      extends ValueSourceSupport
  {
    private UserTokenValueSource() {
      super(USER_TOKEN);
    }

    @Override
    protected Object getValue() {
      return currentUserToken().render();
    }
  }

  private class NameCodeValueSource
      extends ValueSourceSupport
  {
    private NameCodeValueSource() {
      super(USER_TOKEN_NAME_CODE);
    }

    @Override
    protected Object getValue() {
      return currentUserToken().getNameCode();
    }
  }

  private class PassCodeValueSource
      extends ValueSourceSupport
  {
    private PassCodeValueSource() {
      super(USER_TOKEN_PASS_CODE);
    }

    @Override
    protected Object getValue() {
      // The pass code comes back as an array and is wrapped in a new String, so the template gets
      // its text rather than the array's object form.
      return new String(currentUserToken().getPassCode());
    }
  }
}
