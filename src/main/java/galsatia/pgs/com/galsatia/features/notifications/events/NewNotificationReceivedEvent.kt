/*
 * Event pairing an itinerary id with a newly received notification view model; because every
 * parameter has a default (0 and null), a no-argument constructor exists.
 */
package galsatia.pgs.com.galsatia.features.notifications.events

import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM

data class NewNotificationReceivedEvent(
        var itineraryId: Long = 0,
        var notificationVM: NotificationVM? = null)
