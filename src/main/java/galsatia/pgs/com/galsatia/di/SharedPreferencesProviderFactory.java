/*
 * Turns a SharedPreferences instance into LastLoggedStorage via
 * PreferencesModule.providePreferenceStore, throwing NullPointerException if the module returns
 * null.
 */
package galsatia.pgs.com.galsatia.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage;

public final class SharedPreferencesProviderFactory implements Factory<LastLoggedStorage> {
  private final PreferencesModule module;

  /**
   * Resolved on each get rather than at construction, so building this factory does not create the
   * preferences. The component passes its memoized preferences provider, so the storage and any
   * other consumer share one SharedPreferences.
   */
  private final Provider<SharedPreferences> preferencesProvider;

  public SharedPreferencesProviderFactory(
      PreferencesModule module, Provider<SharedPreferences> preferencesProvider) {
    this.module = module;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public LastLoggedStorage get() {
    return Preconditions.checkNotNull(
        module.providePreferenceStore(preferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LastLoggedStorage> create(
      PreferencesModule module, Provider<SharedPreferences> preferencesProvider) {
    return new SharedPreferencesProviderFactory(module, preferencesProvider);
  }
}
