/*
 * Maps one GPS notification from JSON to a Notification for a given itinerary. Gson fills the
 * coordinates, day range and location name, and toNotification copies them along with the
 * inherited id, content and url. NotificationsResponse reads toDay to decide whether to keep an
 * entry before it converts that entry.
 */
package galsatia.pgs.com.galsatia.components.network.notifications

import com.google.gson.annotations.SerializedName

import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification

class GpsNotificationJson : BaseNotificationJson() {
    @SerializedName("latitude")
    private var latitude: Double = 0.0

    @SerializedName("longitude")
    private var longitude: Double = 0.0

    @SerializedName("fromDay")
    private var fromDay: Long = 0

    /**
     * toDay stays publicly readable because NotificationsResponse multiplies it by 1000 and
     * compares the result with the itinerary's login time.
     */
    @SerializedName("toDay")
    var toDay: Long = 0
        private set

    @SerializedName("locationName")
    private var locationName: String? = null

    /**
     * Only the GPS-specific numbers are printed; id, content, url and locationName are left out.
     */
    override fun toString(): String {
        return "GpsNotificationJson{" + "latitude=" + latitude +
                ", longitude=" + longitude + ", fromDay=" + fromDay +
                ", toDay=" + toDay + '}'
    }

    /**
     * Each call builds a new Notification, and the inherited id goes into backendId, not id.
     */
    fun toNotification(itinerary: Itinerary): Notification {
        val notification = Notification()
        notification.backendId = id
        notification.content = content
        notification.url = url
        // GPS notification type
        notification.type = 0
        notification.latitude = latitude
        notification.longitude = longitude
        notification.fromDay = fromDay
        notification.toDay = toDay
        notification.locationName = locationName
        notification.itinerary = itinerary
        return notification
    }
}
