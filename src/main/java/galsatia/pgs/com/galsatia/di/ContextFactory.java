/*
 * Exposes AppModule.getContext as a Factory: get asks the module each time and throws
 * NullPointerException on null. Consumers such as ReferenceHistoryServiceFactory therefore never
 * receive a null Context.
 */
package galsatia.pgs.com.galsatia.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        module.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(AppModule module) {
    return new ContextFactory(module);
  }
}
