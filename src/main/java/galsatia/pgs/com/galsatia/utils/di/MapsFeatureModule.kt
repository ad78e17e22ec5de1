/*
 * Creates a new OfflineMapsDialogs on each call; MapsFeatureModule_Factory calls it for every
 * injection.
 */
package galsatia.pgs.com.galsatia.utils.di

import galsatia.pgs.com.galsatia.features.maps.OfflineMapsDialogs

/**
 * Provides the maps helper that MainActivity and SbiDayFragment get injected.
 */
class MapsFeatureModule {

    fun provideOfflineMapsDialogs(): OfflineMapsDialogs = OfflineMapsDialogs()
}
