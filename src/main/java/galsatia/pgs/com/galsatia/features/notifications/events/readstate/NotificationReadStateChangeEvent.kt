/*
 * Event reporting a notification id together with its new read flag.
 */
package galsatia.pgs.com.galsatia.features.notifications.events.readstate

data class NotificationReadStateChangeEvent(val notificationId: Long, val read: Boolean)
