/*
 * Turns a notifications response into the Notification list for one itinerary. Gson fills the GPS
 * and timed arrays, and buildNotifications converts each entry and drops those whose time is not
 * after the itinerary's login time. It then logs how many remain and returns the GPS entries
 * first, followed by the timed ones.
 */
package galsatia.pgs.com.galsatia.components.network.notifications

import com.google.gson.annotations.SerializedName

import java.util.Arrays

import rx.Observable

import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class NotificationsResponse {

    @SerializedName("gpsNotifications")
    private var gpsNotifications: Array<GpsNotificationJson>? = null
    @SerializedName("timedNotifications")
    private var timedNotifications: Array<TimeNotificationJson>? = null

    /**
     * Both arrays must be present, because a missing one fails at the !! assertion. Example: a GPS
     * entry with toDay 1000 scales to 1,000,000 and is kept only if loginTime is below that.
     */
    fun buildNotifications(itinerary: Itinerary): List<Notification> {
        val notifications = ArrayList<Notification>()
        val loginTime = itinerary.loginTime.time
        Observable.from(gpsNotifications!!).filter { notification -> notification.toDay * 1000 > loginTime }.forEach { notification -> notifications.add(notification.toNotification(itinerary)) }
        // Timed entries are converted before filtering because their time is only known once
        // Notification.toEpochMillis combines them with the departure date and time zone.
        // departureDate must be non-null here.
        Observable.from(timedNotifications!!).flatMap { timeNotificationJson -> Observable.just(timeNotificationJson.toNotification(itinerary)) }.filter { notification -> Notification.toEpochMillis(notification, itinerary.departureDate!!, itinerary.timeZone) > loginTime }.forEach { notification -> notifications.add(notification) }
        Logger.logInfoWithTag(javaClass, "Filtered notifications list size: " + notifications.size)
        return notifications
    }

    override fun toString(): String {
        return "NotificationsResponse{" + "gpsNotifications=" + Arrays.toString(gpsNotifications) +
                ", timedNotifications=" + Arrays.toString(timedNotifications) + '}'
    }
}
