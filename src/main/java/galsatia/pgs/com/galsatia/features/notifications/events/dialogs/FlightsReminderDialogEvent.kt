/*
 * Event carrying flight reminder text and an optional notification id.
 */
package galsatia.pgs.com.galsatia.features.notifications.events.dialogs

data class FlightsReminderDialogEvent(val notificationText: String, val notificationId: Long?)
