/*
 * Extends the base application with one more Google Analytics tracker, configured from an XML
 * resource after the base setup has run, and a shortcut that sends events whose label ignores the
 * loaded itinerary.
 */
package galsatia.pgs.com.galsatia.components.base.app

import com.appex.audley.R
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class BaseApp : GalsatiaApplication() {

    lateinit var analytics: GoogleAnalytics
        private set

    private lateinit var tracker: Tracker

    override fun onCreate() {
        super.onCreate()

        analytics = GoogleAnalytics.getInstance(this)

        // This tracker is kept only in this class; it is not added to the base class's tracker
        // list, which sendEvent uses.
        tracker = analytics.newTracker(R.xml.global_tracker)
        tracker.enableAdvertisingIdCollection(true)
        tracker.enableAutoActivityTracking(false)
        analytics.setDryRun(false)
    }

    /**
     * Sends an analytics event with a fixed label.
     */
    fun trackItineraryEvent(category: Int, action: Int, label: String?) = sendAnalyticsEvent(category, action, { label })

}
