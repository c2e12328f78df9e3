/*
 * Describes the "usertoken" capability type: its name, a single protectContent checkbox, a
 * validator that allows one capability of this type, an about page rendered from
 * usertoken-about.vm, and a Security category tag. The descriptor is exposed but marked hidden.
 * The checkbox id equals UserTokenCapabilityConfiguration.PROTECT_CONTENT, which is what links the
 * form value to the parsed configuration.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * User token capability descriptor.
 */
@Named("usertoken")
@Singleton
public class UserTokenCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "usertoken";

  /**
   * The booter uses this same type when it adds the capability.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  private final FormField protectContent;

  public UserTokenCapabilityDescriptor() {
    setExposed(true);
    setHidden(true);  // mark capability hidden, so not visible in UI

    // The field is built once per descriptor; its id must keep matching the configuration key, or
    // the checkbox value would not be read back.
    this.protectContent = new CheckboxFormField(UserTokenCapabilityConfiguration.PROTECT_CONTENT,
        messages.protectContentLabel(),
        messages.protectContentHelp(),
        false);
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    // The list holds only protectContent; the expiration keys that the configuration reads have no
    // form field here.
    return Arrays.asList(protectContent);
  }

  @Override
  public Validator validator() {
    // uniquePer(TYPE) rejects the creation of a second capability of this type.
    return validators().capability().uniquePer(TYPE);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("usertoken-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Security"));
  }

  //
  // Messages
  //

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("User Token")
    String name();

    @DefaultMessage("Protect Content")
    String protectContentLabel();

    @DefaultMessage("Select this option to require that user tokens are used for repository authentication. This does not affect UI access.")
    String protectContentHelp();
  }
}
