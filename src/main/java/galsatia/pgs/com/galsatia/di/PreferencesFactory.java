/*
 * Supplies SharedPreferences from PreferencesModule.provideSharedPreferences and fails with
 * NullPointerException on null. The component memoizes the result and feeds it to
 * SharedPreferencesProviderFactory to build LastLoggedStorage.
 */
package galsatia.pgs.com.galsatia.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PreferencesFactory implements Factory<SharedPreferences> {
  private final PreferencesModule module;

  public PreferencesFactory(PreferencesModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    return Preconditions.checkNotNull(
        module.provideSharedPreferences(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferences> create(PreferencesModule module) {
    return new PreferencesFactory(module);
  }
}
