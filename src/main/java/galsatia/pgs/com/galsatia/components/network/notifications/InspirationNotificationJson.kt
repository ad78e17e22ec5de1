/*
 * Maps an inspiration notification from JSON to a Notification whose creation time comes from an
 * ISO-8601 string. Callers read createdAtMillis and pass that value back into toNotification along
 * with the Inspiration.
 */
package galsatia.pgs.com.galsatia.components.network.notifications

import com.google.gson.annotations.SerializedName

import org.joda.time.format.ISODateTimeFormat

import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration

class InspirationNotificationJson : BaseNotificationJson() {
    @SerializedName("createdAt")
    private var createdAt = ""

    /**
     * The string is parsed as a local date-time, so any offset in it is dropped, and toDateTime
     * then places it in the default time zone. An unparseable value, including the empty default,
     * makes Joda throw IllegalArgumentException.
     */
    val createdAtMillis: Long
        get() {
            val parsed = ISODateTimeFormat.dateTimeParser().parseLocalDateTime(createdAt)
            val dateTime = parsed.toDateTime()
            return dateTime.millis
        }

    /**
     * The inherited id goes into id rather than backendId, and url is not copied.
     */
    fun toNotification(createdAtMillis: Long, inspiration: Inspiration): Notification {
        val notification = Notification()
        notification.id = id
        notification.content = content
        // inspiration notification type
        notification.type = 2
        notification.createdAt = createdAtMillis
        notification.setInspiration(inspiration)
        return notification
    }
}
