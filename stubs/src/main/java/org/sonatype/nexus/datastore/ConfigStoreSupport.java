/*
 * Stand-in for the host's API (the repository manager cannot be had here): base of stores kept in the config data store, with their data-access mapper.
 */
package org.sonatype.nexus.datastore;

import com.google.common.reflect.TypeToken;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ConfigStoreSupport<T extends DataAccess>
    extends StateGuardLifecycleSupport
{
  private final DataSessionSupplier sessionSupplier;

  private final Class<T> daoClass;

  @SuppressWarnings("unchecked")
  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.daoClass = (Class<T>) TypeToken.of(getClass())
        .resolveType(ConfigStoreSupport.class.getTypeParameters()[0]).getRawType();
  }

  protected T dao() {
    return sessionSupplier.access(daoClass);
  }
}
