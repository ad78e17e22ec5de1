/*
 * Helpers for screen tests built on the sample trip: fetch and store it, open its home screen from
 * the request the app itself makes, press bottom-panel buttons, and run whatever services the
 * screens started. runStartedServices calls an IntentService's onHandleIntent directly, so its
 * work runs on the test thread and is finished when the call returns.
 */
package galsatia.pgs.com.galsatia.features

import android.app.Activity
import android.app.IntentService
import android.view.View
import com.appex.audley.R
import android.app.Service
import android.content.Intent
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.model.Itinerary
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sample trip stored as the login stores it, and the services the app starts run as Android runs them. */
object TripScreens {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Fetches and stores the trip, then (a stored trip's path) makes it the current one, as the login does. */
    fun storeTrip(): Itinerary {
        TestServer.start()
        ItineraryRepository.getItinerary(app, TestServer.TRIP).subscribeOn(Schedulers.io()).blockingFirst()
        // The first call's item is discarded; only the second call's item is returned.
        return ItineraryRepository.getItinerary(app, TestServer.TRIP).subscribeOn(Schedulers.io()).blockingFirst()
    }

    /** The trip's home screen, opened by the intent its launcher builds (no refresh), as the start screen does. */
    fun home(trip: Itinerary): MainActivity {
        // MainActivity.start only records a start request; the next line takes it from the
        // Application's queue and has AppHost build the screen.
        MainActivity.start(app, trip.id!!, false, false, true)
        return AppHost.start(shadowOf(app).nextStartedActivity).also { AppHost.settle() } as MainActivity
    }

    /** Taps a button of the bottom panel (the tap lands on its inner layout) and follows what it opens. */
    fun press(screen: Activity, button: Int): Activity {
        screen.findViewById<View>(button).findViewById<View>(R.id.panel_rl).performClick()
        return AppHost.follow(screen)
    }

    /** Runs each service the app has started with its own intent (an IntentService's work to its end). */
    fun runStartedServices() {
        // At most 30 services are run, so the loop ends even if services keep requesting more; an
        // empty queue returns at once.
        repeat(30) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val service = Robolectric.buildService(type, intent).create().get()
            if (service is IntentService) {
                // onHandleIntent is protected, so reflection makes it callable from the test.
                val handle = IntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                handle.isAccessible = true
                handle.invoke(service, intent)
            } else service.onStartCommand(intent, 0, 1)
            // Settling after each service lets main-thread work it posted run before the next
            // service is taken.
            AppHost.settle()
        }
    }
}
