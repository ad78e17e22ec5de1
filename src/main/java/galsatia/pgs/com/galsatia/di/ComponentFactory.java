/*
 * Supplies an InspirationHolder by calling AppModule.provideInspirationHolder on each get and
 * throwing NullPointerException on a null result. DaggerAppComponentBuilder wraps it in
 * DoubleCheck, so the module method runs once per component.
 */
package galsatia.pgs.com.galsatia.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import galsatia.pgs.com.galsatia.components.holders.InspirationHolder;

public final class ComponentFactory implements Factory<InspirationHolder> {
  private final AppModule module;

  public ComponentFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public InspirationHolder get() {
    return Preconditions.checkNotNull(
        module.provideInspirationHolder(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<InspirationHolder> create(AppModule module) {
    return new ComponentFactory(module);
  }
}
