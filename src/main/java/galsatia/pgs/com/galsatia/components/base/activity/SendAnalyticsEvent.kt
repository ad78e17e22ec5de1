package galsatia.pgs.com.galsatia.components.base.activity

import android.content.Context
import galsatia.pgs.com.galsatia.components.base.app.GalsatiaApplication
import galsatia.pgs.com.galsatia.model.Itinerary

/**
 * Sends an analytics event through the application. The label is built from the current
 * itinerary (null when none is loaded) once it has been read.
 */
fun Context.sendAnalyticsEvent(category: Int, action: Int, label: ((Itinerary?) -> String?)? = null, value: Long? = null) {
    (applicationContext as GalsatiaApplication).sendAnalyticsEvent(category, action, label, value)
}
