/*
 * Event carrying flight update text and an optional notification id.
 */
package galsatia.pgs.com.galsatia.features.notifications.events.dialogs

data class FlightsUpdateNotificationDialogEvent(val notificationText: String, val notificationId: Long?)
