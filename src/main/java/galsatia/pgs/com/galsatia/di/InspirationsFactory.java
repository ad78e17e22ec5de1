/*
 * Produces an InspirationInteractor by resolving an InspirationHolder and an InspirationManager
 * from their providers and passing both to AppModule.provideInspirationsPresenter. Both providers
 * are resolved inside get, not at construction, so creating the factory does not create those
 * objects. With the component's memoized providers, repeated gets pass the same holder and
 * manager.
 */
package galsatia.pgs.com.galsatia.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import galsatia.pgs.com.galsatia.components.holders.InspirationHolder;
import galsatia.pgs.com.galsatia.itinerary.InspirationManager;
import galsatia.pgs.com.galsatia.features.inspirations.InspirationInteractor;

public final class InspirationsFactory implements Factory<InspirationInteractor> {
  private final AppModule module;

  private final Provider<InspirationHolder> componentProvider;

  private final Provider<InspirationManager> settingsProvider;

  public InspirationsFactory(
      AppModule module,
      Provider<InspirationHolder> componentProvider,
      Provider<InspirationManager> settingsProvider) {
    this.module = module;
    this.componentProvider = componentProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public InspirationInteractor get() {
    // Arguments are resolved left to right: the holder first, then the manager, before the module
    // method runs.
    return Preconditions.checkNotNull(
        module.provideInspirationsPresenter(componentProvider.get(), settingsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<InspirationInteractor> create(
      AppModule module,
      Provider<InspirationHolder> componentProvider,
      Provider<InspirationManager> settingsProvider) {
    return new InspirationsFactory(module, componentProvider, settingsProvider);
  }
}
