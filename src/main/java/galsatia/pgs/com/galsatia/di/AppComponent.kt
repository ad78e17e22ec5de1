/*
 * Declares one inject method per Android entry point that needs dependencies: activities,
 * fragments and services, including the FCM listener and the itinerary refresh service. Each
 * overload takes the already created instance and fills its dependencies, so callers must pass the
 * concrete type declared here for the matching overload to be chosen. An implementation of this
 * interface is obtained from AppComponentFactory, which builds it from the app, preferences and
 * maps-feature modules.
 */
package galsatia.pgs.com.galsatia.di

import galsatia.pgs.com.galsatia.components.base.activity.BaseNotificationActivity
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshService
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.InspirationOverlayFragment
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.OverlayFragment
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.notifications.fcm.MyFcmListenerService
import galsatia.pgs.com.galsatia.features.notifications.view.NotificationsFragment
import galsatia.pgs.com.galsatia.features.sbi.view.binding.SbiDayFragment
import galsatia.pgs.com.galsatia.features.start.StartActivity
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity

interface AppComponent {
    fun inject(activity: BaseNotificationActivity)
    fun inject(service: ItineraryRefreshService)
    fun inject(activity: MainActivity)
    fun inject(activity: InspirationsActivity)
    fun inject(fragment: OverlayFragment)
    fun inject(fragment: InspirationOverlayFragment)
    fun inject(activity: StandardLoginActivity)
    fun inject(service: MyFcmListenerService)
    fun inject(fragment: NotificationsFragment)
    fun inject(fragment: SbiDayFragment)
    fun inject(activity: StartActivity)
    fun inject(activity: SavedTripsActivity)
}
