/*
 * Receives the filtered notification list from the sync chain and passes it, with the context and
 * the inspiration, to NotificationLoader to create overlay notifications.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.functions.Consumer
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration

internal class NotificationsHandler(private val context: Context, private val inspiration: Inspiration) : Consumer<List<Notification>> {

    override fun accept(notifications: List<Notification>) {
        NotificationLoader.createOverlayNotifications(context, notifications, inspiration)
    }
}
