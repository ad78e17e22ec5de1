/*
 * Event pairing a reference code with text for an overlay dialog.
 */
package galsatia.pgs.com.galsatia.features.notifications.events.dialogs

data class OverlayNotificationDialogEvent(val refCode:String, val notificationText:String)
