/*
 * Defines the user token licensing feature, which registers itself as a sub-feature of the
 * professional feature when injected. It reports a fixed id and a name, short name and
 * description, each read once from a message bundle with English defaults.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

@SuppressWarnings("WeakerAccess")
@Named(UserTokenFeature.ID)
public class UserTokenFeature extends AbstractNexusFeature
{

  /**
   * Serves as both the injection name and the value of getId.
   */
  public static final String ID = "usertoken";

  @Inject
  public UserTokenFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    nexusProfessionalFeature.registerSubFeature(this);
  }

  private interface Messages extends MessageBundle
  {
    @DefaultMessage("User Token Plugin")
    String description();

    @DefaultMessage("User Token")
    String name();

    @DefaultMessage("User Token")
    String shortName();
  }

  /**
   * Must stay declared above the text constants, since static fields initialize in order and those
   * calls need this bundle.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }
}
