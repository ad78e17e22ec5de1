/*
 * Declares the single step that turns the app, preferences and maps-feature module instances into
 * an AppComponent.
 */
package galsatia.pgs.com.galsatia.di

import galsatia.pgs.com.galsatia.utils.di.MapsFeatureModule

interface AppComponentFactory {
    fun createComponent(
            appModule: AppModule,
            preferencesModule: PreferencesModule,
            mapsFeatureModule: MapsFeatureModule
    ): AppComponent
}
