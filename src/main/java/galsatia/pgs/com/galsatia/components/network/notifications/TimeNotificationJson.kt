/*
 * Maps one timed notification from JSON to a Notification for a given itinerary, copying showAt
 * and deliveryAt along with the inherited id, content and url. NotificationsResponse converts
 * every entry first and then filters the results through Notification.toEpochMillis.
 */
package galsatia.pgs.com.galsatia.components.network.notifications

import com.google.gson.annotations.SerializedName

import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification

class TimeNotificationJson : BaseNotificationJson() {
    @SerializedName("showAt")
    private var showAt: Int = 0
    @SerializedName("deliveryAt")
    private var deliveryAt: Int = 0

    /**
     * Each call builds a new Notification, and the inherited id goes into backendId.
     */
    fun toNotification(itinerary: Itinerary): Notification {
        val notification = Notification()
        notification.backendId = id
        notification.content = content
        notification.url = url
        // timed notification type
        notification.type = 1
        notification.showAt = showAt
        notification.deliveryAt = deliveryAt
        notification.itinerary = itinerary
        return notification
    }

    override fun toString(): String {
        return "TimeNotificationJson{" + "showAt=" + showAt +
                ", deliveryAt=" + deliveryAt + '}'
    }
}
