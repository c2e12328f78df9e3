/*
 * Runs eagerly at startup and calls maybeAddCapability on the registry for the user token
 * capability type. It passes false as the flag and null for the two remaining arguments.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.support.CapabilityBooterSupport;

/**
 * User token capabilities booter.
 */
@Named
@EagerSingleton
public class UserTokenCapabilitiesBooter
    extends CapabilityBooterSupport
{
  @Override
  protected void boot(final CapabilityRegistry registry) throws Exception {
    maybeAddCapability(registry, UserTokenCapabilityDescriptor.TYPE, false, null, null);
  }
}
