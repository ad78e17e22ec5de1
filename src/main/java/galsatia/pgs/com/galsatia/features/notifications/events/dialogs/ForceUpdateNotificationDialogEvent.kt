/*
 * Event for a forced update; both the text and the id may be null.
 */
package galsatia.pgs.com.galsatia.features.notifications.events.dialogs

data class ForceUpdateNotificationDialogEvent(val notificationText: String?, val notificationId: Long?)
