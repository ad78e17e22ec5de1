/*
 * Supplies the InspirationManager from AppModule.provideInspirationObservables and rejects null.
 * The component memoizes it and shares the one instance with the interactor factory and every
 * injection target that needs a manager.
 */
package galsatia.pgs.com.galsatia.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import galsatia.pgs.com.galsatia.itinerary.InspirationManager;

public final class SettingsFactory implements Factory<InspirationManager> {
  private final AppModule module;

  public SettingsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public InspirationManager get() {
    return Preconditions.checkNotNull(
        module.provideInspirationObservables(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<InspirationManager> create(AppModule module) {
    return new SettingsFactory(module);
  }
}
