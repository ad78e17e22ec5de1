/*
 * Builds the app's system notifications and, except for the data-refresh one, posts them. Each
 * show method follows the same steps. It returns early when the notifications setting is off (and,
 * in the text and flight variants, when the text is empty). It then builds a tap intent to
 * StartActivity or a flight screen, wraps it in a PendingIntent, picks a channel id from string
 * resources, applies shared styling and calls notify. The integer used as request code and
 * notification id decides which notifications replace each other: a repeated id updates the
 * visible notification, and FLAG_UPDATE_CURRENT overwrites the extras of an existing matching
 * PendingIntent. createDataRefreshNotification only builds and returns a Notification.
 */
package galsatia.pgs.com.galsatia.features.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.appex.audley.R
import galsatia.pgs.com.galsatia.features.flights.view.details.FlightDetailsActivity
import galsatia.pgs.com.galsatia.features.flights.view.list.FlightsActivity
import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.features.start.StartActivity
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification

object NotificationHelper {


    /**
     * Uses the fixed id 99000 as both request code and notification id. A new text notification
     * therefore replaces any still shown, and its pending intent is refreshed with the latest text
     * and dbId.
     */
    fun showTextNotification(context: Context, dbId: Long?, notificationText: String) {
        val appSettings = AppSettings.getInstance(context)
        if (!appSettings.notificationsEnabled) {
            return
        }

        // An empty text posts nothing, because a notification without text would have nothing to
        // show.
        if (TextUtils.isEmpty(notificationText)) {
            return
        }
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = StartActivity.createIntent(context.applicationContext, notificationText, dbId, null)
        val pendingIntent = PendingIntent.getActivity(context.applicationContext, 99000, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = context.getString(R.string.other_notification_channel_id)

        val mBuilder = android.support.v4.app.NotificationCompat.Builder(context.applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.accent_color))
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setStyle(android.support.v4.app.NotificationCompat.BigTextStyle().bigText(notificationText))

        mNotificationManager.notify(99000, mBuilder.build())
    }


    /**
     * The id depends only on airLineId. Two notifications for the same airline replace each other
     * even when arrivalLineId or notificationId differ.
     */
    fun showFlightNotification(context: Context, notificationText: String, notificationId: Long?, airLineId: Int, arrivalLineId: Int) {
        val appSettings = AppSettings.getInstance(context)
        if (!appSettings.notificationsEnabled) {
            return
        }


        if (TextUtils.isEmpty(notificationText)) {
            return
        }
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The isTablet boolean resource picks the flights list screen on tablets and the details
        // screen otherwise. Both receive the same arguments.
        val intent = if (context.resources.getBoolean(R.bool.isTablet))
            FlightsActivity.createIntent(context.applicationContext, airLineId, arrivalLineId, notificationText, notificationId)
        else
            FlightDetailsActivity.launcher.createIntent(context.applicationContext, airLineId, arrivalLineId, notificationText, notificationId)

        // Offset keeps flight ids away from the fixed text id. For example, airLineId 42 gives
        // request code and notification id 10042.
        val id = airLineId + 10000

        val pendingIntent = PendingIntent.getActivity(context.applicationContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = context.getString(R.string.flights_data_notification_channel_id)

        val mBuilder = android.support.v4.app.NotificationCompat.Builder(context.applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.accent_color))
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setStyle(android.support.v4.app.NotificationCompat.BigTextStyle().bigText(notificationText))

        mNotificationManager.notify(id, mBuilder.build())
    }


    /**
     * Same flow as showFlightNotification, but the id comes from the database id. Each stored
     * notification therefore gets its own slot instead of one slot per airline.
     */
    fun showFlightNotificationWithId(context: Context, notificationText: String, airLineId: Int, arrivalLineId: Int, notificationDbId: Long?) {
        val appSettings = AppSettings.getInstance(context)
        if (!appSettings.notificationsEnabled) {
            return
        }


        if (TextUtils.isEmpty(notificationText)) {
            return
        }
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = if (context.resources.getBoolean(R.bool.isTablet))
            FlightsActivity.createIntent(context.applicationContext, airLineId, arrivalLineId, notificationText, notificationDbId)
        else
            FlightDetailsActivity.launcher.createIntent(context.applicationContext, airLineId, arrivalLineId, notificationText, notificationDbId)


        // Long.toInt keeps only the low 32 bits, and no offset is added here. For example, dbId 5
        // gives 5, while a null dbId falls back to the shared slot 99100.
        val notificationId = notificationDbId?.toInt() ?: 99100


        val pendingIntent = PendingIntent.getActivity(context.applicationContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = context.getString(R.string.flights_data_notification_channel_id)

        val mBuilder = android.support.v4.app.NotificationCompat.Builder(context.applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.accent_color))
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setStyle(android.support.v4.app.NotificationCompat.BigTextStyle().bigText(notificationText))

        mNotificationManager.notify(notificationId, mBuilder.build())
    }


    /**
     * No empty-text check here, so the content from notificationVM is posted as is. Its uri is
     * forwarded to StartActivity together with the stored notification id.
     */
    fun showChannelNotification(context: Context, notification: Notification, notificationVM: NotificationVM) {
        val appSettings = AppSettings.getInstance(context)
        if (!appSettings.notificationsEnabled) {
            return
        }

        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = StartActivity.createIntent(context.applicationContext, notificationVM.content, notification.id, notificationVM.uri)

        // notification.id must be non-null, because toInt is called on it directly. For example,
        // id 7 gives 1007. The notify call below recomputes this same value.
        val id = notification.id.toInt() + 1000

        val pendingIntent = PendingIntent.getActivity(context.applicationContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId: String
        // Type 0 uses the GPS channel and type 1 the timed channel. Any other value falls back to
        // the same channel as showTextNotification.
        channelId = when {
            notification.type == 0 -> context.getString(R.string.gps_notification_channel_id)
            notification.type == 1 -> context.getString(R.string.timed_notification_channel_id)
            else -> context.getString(R.string.other_notification_channel_id)
        }


        val mBuilder = android.support.v4.app.NotificationCompat.Builder(context.applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.accent_color))
                .setContentText(notificationVM.content)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setStyle(android.support.v4.app.NotificationCompat.BigTextStyle().bigText(notificationVM.content))

        mNotificationManager.notify(notification.id.toInt() + 1000, mBuilder.build())

    }


    /**
     * Shares the +1000 id scheme with showChannelNotification. A channel notification and an
     * inspiration notification with the same numeric id therefore occupy one slot and replace each
     * other.
     */
    fun showInspirationNotification(context: Context, notificationVM: NotificationVM) {
        val appSettings = AppSettings.getInstance(context)
        if (!appSettings.notificationsEnabled) {
            return
        }

        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = StartActivity.createIntent(context.applicationContext, notificationVM.content, notificationVM.id, null)
        val id = notificationVM.id.toInt() + 1000

        val pendingIntent = PendingIntent.getActivity(context.applicationContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = context.getString(R.string.inspiration_notification_channel_id)
        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setColor(ContextCompat.getColor(context, R.color.accent_color))
                .setContentText(notificationVM.content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationVM.content))

        mNotificationManager.notify(id, builder.build())
    }


    /**
     * Posts on the inspiration channel with the inspirations string as title rather than the app
     * name. It uses the same +1000 id scheme, so notificationId 3 gives slot 1003.
     */
    fun showItineraryNotification(context: Context, itinerary: Itinerary, notificationId: Long, message: String) {
        val appSettings = AppSettings.getInstance(context)
        if (!appSettings.notificationsEnabled) {
            return
        }

        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = StartActivity.createIntent(context.applicationContext, message, notificationId, null)
        // The itinerary id travels as an extra on the StartActivity intent. Because of
        // FLAG_UPDATE_CURRENT, a later call with the same notificationId replaces this extra with
        // the newer itinerary's id.
        intent.putExtra("EXTRA_INTENT_ID", itinerary.id)
        val id = notificationId.toInt() + 1000

        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = context.getString(R.string.inspiration_notification_channel_id)
        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.inspirations))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.accent_color))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setStyle(android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message))

        mNotificationManager.notify(id, builder.build())
    }


    /**
     * Returns the notification without posting it and without checking the notifications setting,
     * so the caller decides how to show it. Unlike the show methods, it sets no auto-cancel and no
     * DEFAULT_ALL sound and vibration. A tap opens the app's launch activity.
     */
    fun createDataRefreshNotification(context: Context): android.app.Notification {
        // The id of the channel.
        val channelId = context.getString(R.string.app_data_refresh_notification_channel_id)
        val notificationIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with flags 0 lets Android reuse an existing matching PendingIntent
        // unchanged instead of updating its extras.
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)

        return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.app_data_download_notification))
                .setColor(ContextCompat.getColor(context, R.color.accent_color))
                .build()

    }


}
