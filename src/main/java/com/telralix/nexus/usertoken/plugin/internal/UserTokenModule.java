package com.telralix.nexus.usertoken.plugin.internal;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategyProvider;
import com.telralix.nexus.usertoken.plugin.encoding._6_33_Base64EncodingStrategy;

import javax.inject.Named;

/**
 * Google Guice style component module contributed by the user token plugin to "plug in" to Nexus Repository runtime.
 */
@Named
public class UserTokenModule
    extends AbstractModule
{

  @Override
  protected void configure() {
    // Unqualified injections get whatever the provider returns.
    bind(EncodingStrategy.class).toProvider(EncodingStrategyProvider.class);
    // The name annotation makes this a separate key, so it doesn't clash with the unqualified
    // binding above.
    bind(EncodingStrategy.class)
        .annotatedWith(Names.named("default"))
        .to(_6_33_Base64EncodingStrategy.class);
  }

}
