/*
 * Keeps only notifications created strictly after the inspiration's loginTime. With loginTime 5000
 * ms, createdAt 5000 is dropped and 5001 passes.
 */
package galsatia.pgs.com.galsatia.itinerary

import io.reactivex.functions.Predicate
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration

internal class NewerNotificationFilter(private val inspiration: Inspiration) : Predicate<Notification> {

    override fun test(notification: Notification): Boolean {
        return inspiration.loginTime.time < notification.createdAt
    }
}
