/*
 * Event carrying an itinerary id and a non-null view model for one notification's dialog.
 */
package galsatia.pgs.com.galsatia.features.notifications.events.dialogs

import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM

data class SingleNotificationDialogEvent(val itineraryId: Long, val notificationVM: NotificationVM)
