/*
 * Registers the LDAP-to-SAML realm token migration as a schedulable task type, binding its type
 * id, display name and task class, with whether it is exposed taken from a configuration property.
 */
package com.telralix.nexus.usertoken.plugin.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Descriptor for {@link LdapToSamlRealmUserTokensMigrationTask}
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true)
@AvailabilityVersion(from = "1.0")
public class LdapToSamlRealmUserTokensMigrationTaskDescriptor
    extends TaskDescriptorSupport
{
  private static final String TYPE_ID = "apikey.usertoken.ldaptosamlrealm.migration";

  /**
   * Spring resolves this placeholder to false when the property is unset, so the task stays
   * unexposed unless the property is set to true.
   */
  public static final String EXPOSED_FLAG_VALUE = "${nexus.apikey.usertoken.ldapsamlrealm.migraterealm.expose:false}";

  private static final String TASK_NAME = "ApiKey/UserToken - LDAP-SAML realm user tokens migration";

  @Autowired
  public LdapToSamlRealmUserTokensMigrationTaskDescriptor(@Value(EXPOSED_FLAG_VALUE) final boolean exposed) {
    // The empty FormField array gives the task no user-configurable fields.
    super(TYPE_ID, LdapToSamlRealmUserTokensMigrationTask.class, TASK_NAME, true, exposed, new FormField[0]);
  }
}
