/*
 * Turns incoming broadcasts into shown notifications. Intents come from the two companion
 * factories, one per kind: a stored notification identified by a Long id, or a 24h flight reminder
 * identified by flight and itinerary ints. onReceive refreshes the badge first, then checks the
 * Long extra before the flight extra, so an intent carrying both is handled as a stored
 * notification.
 */
package galsatia.pgs.com.galsatia.features.notifications.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.features.notifications.badge.BadgeManager
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Logger.logInfoWithTag(javaClass, "Notification broadcast received.")
        if (intent == null) {
            Logger.logException(Exception("Notification has empty intent"))
            return
        }

        // Runs before any id check, so the badge is refreshed even when the intent carries neither
        // id and ends in the logged exception below.
        BadgeManager.refreshFromDatabase(context)

        // -1 marks a missing extra, so an intent built by createIntent with notificationId -1
        // falls through to the flight check.
        val notificationId = intent.getLongExtra(EXTRA_NOTIFICATION_ID, -1)
        if (notificationId != -1L) {
            Logger.logInfoWithTag(javaClass, "notificationId: $notificationId")
            NotificationScheduler.showNotification(
                context.applicationContext as BaseApp, context, notificationId)
            return
        }
        // Not a scheduled notification, so it may be a 24h flight reminder
        val flightId = intent.getIntExtra(EXTRA_FLIGHT_24H_REMINDER_FLIGHT_ID, -1)
        if (flightId != -1) {
            // The itinerary id is not checked here, so a missing extra passes -1 on to the
            // reminder.
            val itineraryId = intent.getIntExtra(EXTRA_FLIGHT_24H_REMINDER_ITINERARY_ID, -1)
            NotificationScheduler.show24hFlightReminder(context, flightId, itineraryId)
            return
        }
        Logger.logException(Exception("No notificationId or flightId"))
    }

    companion object {

        private const val EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID"
        private const val EXTRA_FLIGHT_24H_REMINDER_FLIGHT_ID = "EXTRA_FLIGHT_24H_REMINDER_FLIGHT_ID"
        private const val EXTRA_FLIGHT_24H_REMINDER_ITINERARY_ID =
            "EXTRA_FLIGHT_24H_REMINDER_ITINERARY_ID"

        fun createIntent(context: Context, notificationId: Long): Intent {
            return Intent(context, NotificationBroadcastReceiver::class.java).apply {
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            }
        }

        fun createFlightReminderIntent(
            context: Context,
            flightId: Int,
            itineraryId: Int
        ): Intent {
            return Intent(context, NotificationBroadcastReceiver::class.java).apply {
                putExtra(EXTRA_FLIGHT_24H_REMINDER_FLIGHT_ID, flightId)
                putExtra(EXTRA_FLIGHT_24H_REMINDER_ITINERARY_ID, itineraryId)
            }
        }
    }
}
