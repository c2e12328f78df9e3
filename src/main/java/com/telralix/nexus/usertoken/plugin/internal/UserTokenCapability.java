/*
 * Ties the user token store and service to the lifecycle of the "usertoken" capability. Activation
 * starts the store and then the service, and passivation stops them in reverse order. The
 * capability is active only while the feature's license is valid, combined with a condition for
 * capability updates. While active, the description shows the service's record count and the
 * status renders a template with the service in it; while inactive, both return null.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import com.telralix.nexus.usertoken.plugin.legacy.internal.UserTokenServiceImpl;
import com.telralix.nexus.usertoken.plugin.legacy.store.UserTokenStore;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;

/**
 * User token capability.
 */
@Named("usertoken")
public class UserTokenCapability
    extends CapabilitySupport<UserTokenCapabilityConfiguration>
{
  private static final Messages messages = I18N.create(Messages.class);

  private final UserTokenStore store;

  private final UserTokenServiceImpl userTokens;

  private final UserTokenFeature feature;

  @Inject
  public UserTokenCapability(final UserTokenStore store, final UserTokenServiceImpl userTokens, final UserTokenFeature feature)
  {
    this.store = Preconditions.checkNotNull(store);
    this.userTokens = Preconditions.checkNotNull(userTokens);
    this.feature = Preconditions.checkNotNull(feature);
  }

  @Override
  protected UserTokenCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new UserTokenCapabilityConfiguration(properties);
  }

  @Override
  protected void onActivate(final UserTokenCapabilityConfiguration config) throws Exception {
    store.start();
    // The store starts first and stops last, so the service never runs without a started store.
    userTokens.start();
  }

  @Override
  protected void onPassivate(final UserTokenCapabilityConfiguration config) throws Exception {
    userTokens.stop();
    store.stop();
  }

  /**
   * Only activate capability when a valid license for the {@link UserTokenFeature} exists.
   */
  @Override
  public Condition activationCondition() {
    // Both conditions must hold for activation; failing either one leaves the capability passive.
    return conditions().logical().and(
        licensingConditions().licenseIsValid(feature),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  @Override
  protected String renderDescription() throws Exception {
    if (context().isActive()) {
      // With the default message, 12 records renders as "Records: 12".
      return messages.description(userTokens.getRecordCount());
    }
    return null;
  }

  @Override
  protected String renderStatus() throws Exception {
    if (!context().isActive()) {
      return null;
    }
    // The template receives the service under the key "service".
    return render("usertoken-status.vm", new TemplateParameters().set("service", userTokens).get());
  }

  //
  // Messages
  //
  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Records: %s")
    String description(int recordCount);
  }
}
