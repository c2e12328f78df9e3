/*
 * Stand-in host: the in-memory capability registry. A capability is active while it is enabled
 * and its activation condition holds; an update of an active capability passivates and activates
 * it again.
 */
package com.telralix.nexus.standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import com.telralix.nexus.plugin.support.capability.CapabilitySupport;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityContext;
import org.sonatype.nexus.capability.CapabilityDescriptor;
import org.sonatype.nexus.capability.CapabilityIdentity;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

@Singleton
public class StandinCapabilityRegistry
    extends ComponentSupport
    implements CapabilityRegistry, org.sonatype.nexus.plugins.capabilities.CapabilityRegistry
{
  private final Map<String, CapabilityDescriptor> descriptors;

  private final Map<String, Provider<CapabilitySupport<?>>> capabilities;

  /**
   * Entries live only in memory, so capabilities added here are gone once the host stops, unlike
   * Nexus, which stores them in its configuration and loads them again at start.
   */
  private final List<Entry> entries = new CopyOnWriteArrayList<>();

  private final AtomicInteger ids = new AtomicInteger();

  @Inject
  public StandinCapabilityRegistry(final Map<String, CapabilityDescriptor> descriptors,
                                   final Map<String, Provider<CapabilitySupport<?>>> capabilities)
  {
    this.descriptors = descriptors;
    this.capabilities = capabilities;
  }

  @Override
  public boolean contains(final CapabilityType type) {
    return entries.stream().anyMatch(entry -> entry.type.equals(type));
  }

  /**
   * Adds a capability once its descriptor's validator accepts the properties.
   */
  @Override
  public synchronized void add(final CapabilityType type, final boolean enabled, final String notes,
                               final Map<String, String> properties) throws Exception
  {
    CapabilityDescriptor descriptor = descriptors.get(type.toString());
    checkArgument(descriptor != null, "Unknown capability type: %s", type);
    descriptor.validator().validate(properties).ifPresent(reason -> {
      throw new IllegalStateException(reason);
    });
    Entry entry = new Entry(new CapabilityIdentity(type + "-" + ids.incrementAndGet()), type, descriptor,
        capabilities.get(type.toString()).get());
    entry.enabled = enabled;
    entry.notes = notes;
    entry.properties = Map.copyOf(properties);
    entry.capability.init(entry);
    entries.add(entry);
    log.info("Added capability {}", entry);
    entry.maybeActivate();
  }

  @Override
  public Collection<? extends CapabilityReference> get(final Predicate<CapabilityReference> filter) {
    return entries.stream().filter(filter).collect(Collectors.toList());
  }

  @Override
  public Entry get(final CapabilityIdentity id) {
    return entries.stream().filter(entry -> entry.id.equals(id)).findFirst().orElse(null);
  }

  @Override
  public synchronized CapabilityReference update(final CapabilityIdentity id, final boolean enabled, final String notes,
                                                 final Map<String, String> properties) throws Exception
  {
    Entry entry = get(id);
    checkState(entry != null, "No capability: %s", id);
    entry.passivate();
    entry.enabled = enabled;
    entry.notes = notes;
    entry.properties = Map.copyOf(properties);
    log.info("Updated capability {}", entry);
    entry.maybeActivate();
    return entry;
  }

  @Override
  public CapabilityReference enable(final CapabilityIdentity id) throws Exception {
    Entry entry = get(id);
    return update(id, true, entry.notes, entry.properties);
  }

  @Override
  public CapabilityReference disable(final CapabilityIdentity id) throws Exception {
    Entry entry = get(id);
    return update(id, false, entry.notes, entry.properties);
  }

  /**
   * Passivates every active capability, as the host does when it stops.
   */
  public void stop() {
    entries.forEach(Entry::passivate);
  }

  public List<Entry> entries() {
    return List.copyOf(entries);
  }

  public class Entry
      implements CapabilityReference, CapabilityContext
  {
    private final CapabilityIdentity id;

    private final CapabilityType type;

    private final CapabilityDescriptor descriptor;

    private final CapabilitySupport<?> capability;

    private volatile boolean enabled;

    private volatile boolean active;

    private volatile String notes;

    private volatile Map<String, String> properties;

    private Entry(final CapabilityIdentity id, final CapabilityType type, final CapabilityDescriptor descriptor,
                  final CapabilitySupport<?> capability)
    {
      this.id = id;
      this.type = type;
      this.descriptor = descriptor;
      this.capability = capability;
    }

    private void maybeActivate() {
      if (enabled && !active && capability.activationCondition().isSatisfied()) {
        try {
          capability.activate();
          active = true;
        }
        catch (Exception e) {
          log.warn("Failed to activate capability {}", id, e);
        }
      }
    }

    private void passivate() {
      if (active) {
        active = false;
        try {
          capability.passivate();
        }
        catch (Exception e) {
          log.warn("Failed to passivate capability {}", id, e);
        }
      }
    }

    public CapabilitySupport<?> capability() {
      return capability;
    }

    @Override
    public CapabilityContext context() {
      return this;
    }

    @Override
    public CapabilityIdentity id() {
      return id;
    }

    @Override
    public CapabilityType type() {
      return type;
    }

    @Override
    public CapabilityDescriptor descriptor() {
      return descriptor;
    }

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public boolean isActive() {
      return active;
    }

    @Override
    public String notes() {
      return notes;
    }

    @Override
    public Map<String, String> properties() {
      return properties;
    }

    @Override
    public String toString() {
      return id + "{type=" + type + ", enabled=" + enabled + ", active=" + active + ", properties=" + properties + "}";
    }
  }
}
