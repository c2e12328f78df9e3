/*
 * Registers the LDAP-SAML dual-realm token task with the scheduler as a singleton descriptor,
 * available only in the pro edition. Whether the task is exposed comes from a configuration
 * property that defaults to false.
 */
package com.telralix.nexus.usertoken.plugin.task;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(BeanDefinition.SCOPE_SINGLETON)
@ConditionalOnEdition(pro = true)
@AvailabilityVersion(from = "1.0")
public class LdapSamlDualRealmUserTokensTaskDescriptor
    extends TaskDescriptorSupport
{
  public static final String TYPE_ID = "apikey.usertoken.ldapsamldualrealm.singlerealm";

  /**
   * A Spring placeholder that reads the property and falls back to false when it is unset, so
   * exposed stays false unless it is configured.
   */
  public static final String EXPOSED_FLAG_VALUE = "${nexus.apikey.usertoken.ldapsamldualrealm.singlerealm.expose:false}";

  public static final String TASK_NAME = "ApiKey/UserToken - LDAP-SAML dual-realm user tokens into single-realm user tokens";

  @Autowired
  public LdapSamlDualRealmUserTokensTaskDescriptor(
      @Value(EXPOSED_FLAG_VALUE)
      final boolean exposed)
  {
    // Links the type id and task name to LdapSamlDualRealmUserTokensTask, which is
    // prototype-scoped and so gets a fresh instance with zeroed counters each time one is created.
    super(TYPE_ID, LdapSamlDualRealmUserTokensTask.class, TASK_NAME, true, exposed);
  }
}
