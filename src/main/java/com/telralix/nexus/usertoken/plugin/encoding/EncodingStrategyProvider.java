/*
 * Picks the EncodingStrategy named by configuration from the map of all bound strategies, keyed by
 * component name such as "6-33-Base64". The choice is made on the first get() and kept in a field.
 * Later calls return that same instance, and later configuration has no effect. A missing or
 * unbound ID falls back to the strategy bound as "default".
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import com.telralix.nexus.usertoken.plugin.UserTokenPlugin;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Presents a {@link EncodingStrategy} based on configuration.
 */
@Named
@Singleton
public class EncodingStrategyProvider
    extends ComponentSupport
    implements Provider<EncodingStrategy>
{
  @NonNls
  private static final String CPREFIX = UserTokenPlugin.CONFIG_PREFIX + ".encodingStrategyProvider";

  private final Map<String, EncodingStrategy> strategies;

  private final String strategyId;

  private final EncodingStrategy defaultStrategy;

  private EncodingStrategy strategy;

  @Inject
  public EncodingStrategyProvider(final Map<String, EncodingStrategy> strategies,
                                  final @Nullable @Named(CPREFIX+".strategy}") String strategyId,
                                  final @Named(EncodingStrategy.DEFAULT) EncodingStrategy defaultStrategy)
  {
    this.strategies = checkNotNull(strategies);
    this.strategyId = strategyId;
    this.defaultStrategy = checkNotNull(defaultStrategy);
  }

  @Override
  public EncodingStrategy get() {
    if (strategy == null) {
      if (log.isDebugEnabled()) {
        log.debug("Strategies:");
        for (Map.Entry<String, EncodingStrategy> entry : strategies.entrySet()) {
          log.debug("  {}", entry.getKey());
        }
      }

      EncodingStrategy tmp = null;
      if (strategyId != null) {
        log.debug("Selecting strategy for ID: {}", strategyId);
        EncodingStrategy found = strategies.get(strategyId);
        if (found != null) {
          tmp = found;
        }
        else {
          // An unknown ID is logged at error level but does not fail; tmp stays null, so the
          // default strategy is chosen below.
          log.error("No strategy bound for: {}", strategyId);
        }
      }
      if (tmp == null) {
        log.debug("Using default strategy: {}", defaultStrategy);
        strategy = defaultStrategy;
      }
      else {
        strategy = tmp;
        log.debug("Strategy: {}", strategy);
      }
    }
    return strategy;
  }
}
