/*
 * Dagger factory over MapsFeatureModule. Each get asks the module for a new OfflineMapsDialogs,
 * and checkNotNull turns a null result into a NullPointerException carrying the message shown.
 */
package galsatia.pgs.com.galsatia.utils.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import galsatia.pgs.com.galsatia.features.maps.OfflineMapsDialogs;

public final class MapsFeatureModule_Factory implements Factory<OfflineMapsDialogs> {
  private final MapsFeatureModule module;

  public MapsFeatureModule_Factory(MapsFeatureModule module) {
    this.module = module;
  }

  @Override
  public OfflineMapsDialogs get() {
    return Preconditions.checkNotNull(
        module.provideOfflineMapsDialogs(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as the constructor, as a static factory method.
   */
  public static Factory<OfflineMapsDialogs> create(MapsFeatureModule module) {
    return new MapsFeatureModule_Factory(module);
  }
}
