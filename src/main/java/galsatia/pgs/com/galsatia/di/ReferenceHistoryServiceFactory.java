/*
 * Builds a ReferenceHistoryService by calling AppModule.provideReferenceHistoryService with a
 * Context taken from the injected provider when get runs, and rejects a null result.
 */
package galsatia.pgs.com.galsatia.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService;

public final class ReferenceHistoryServiceFactory implements Factory<ReferenceHistoryService> {
  private final AppModule module;

  /**
   * Read lazily in get. The component passes its memoized Context provider, so every service built
   * this way receives the same Context. The provider itself must be non-null by the time get runs.
   */
  private final Provider<Context> contextProvider;

  public ReferenceHistoryServiceFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ReferenceHistoryService get() {
    return Preconditions.checkNotNull(
        module.provideReferenceHistoryService(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ReferenceHistoryService> create(
      AppModule module, Provider<Context> contextProvider) {
    return new ReferenceHistoryServiceFactory(module, contextProvider);
  }
}
