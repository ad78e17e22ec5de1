/*
 * Schedules, cancels and shows itinerary notifications through AlarmManager alarms, Play Services
 * geofences and an EventBus path for the app's own screens. Time notifications, 24h flight
 * reminders and auto-opening each get an RTC_WAKEUP alarm whose PendingIntent targets a broadcast
 * receiver; GPS notifications become geofences that fire the same receiver intent as time
 * notifications. Cancelling works by rebuilding a PendingIntent with the same request code and an
 * equivalent intent, so each schedule method has a cancel partner that must stay in step with it.
 * When a broadcast fires, showNotification or show24hFlightReminder loads the row from
 * DatabaseManager and either posts a dialog event while the app is active or shows a system
 * notification.
 */
package galsatia.pgs.com.galsatia.features.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.text.format.DateUtils
import com.appex.audley.R
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.sql.SQLException
import java.util.Arrays
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.base.app.GalsatiaApplication
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.itinerary.NotificationLoader
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingCompletableObserver
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.time.FlightTimeFormatter
import galsatia.pgs.com.galsatia.features.notifications.broadcasts.AutoOpeningBReceiver
import galsatia.pgs.com.galsatia.features.notifications.broadcasts.NotificationBroadcastReceiver
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.FlightsReminderDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.SingleNotificationDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.NotificationReadStateChangeEvent
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.ReadStateEventsHolder
import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.utils.Log2.Logger

object NotificationScheduler {
    /**
     * Loads the stored notification, fills its view model, logs an analytics event and hands it to
     * deliverNotification. Only categories 1 and 0 get that far; any other category returns before
     * delivery, so that notification is neither shown nor marked notified. A missing row is logged
     * and ignored.
     */
    fun showNotification(app: BaseApp, context: Context, notificationId: Long) {
        var appContext = context
        val db = DatabaseManager.getInstance(appContext)
        val dao = db.notificationDao
        val notification = dao.queryForId(notificationId)
        if (notification == null) {
            Logger.logException(Exception("Couldn't find notification"))
            return
        }
        // The itinerary is refreshed through itineraryDao before toViewModel, getRefPrefix and
        // deliverNotification read its fields.
        DatabaseManager.getInstance(appContext).itineraryDao.refresh(notification.itinerary)

        Logger.logInfoWithTag(javaClass, "Display notification: " + notification.toString())

        // view model whose [LOCATION_OF_DAY] placeholder gets the location name below
        val notificationVM = NotificationLoader.toViewModel(appContext, notification, notification.itinerary)
        var locationName = ""
        // The check looks for the bare tag in the stored content, while the replacement below
        // targets the bracketed form in the view model's copy. If there is no brief or the brief
        // has no location, locationName keeps its initial value and the placeholder is still
        // replaced.
        if (notification.content.contains("LOCATION_OF_DAY")) {
            try {
                val briefDao = DatabaseManager.getInstance(appContext).briefDao
                val brief = briefDao.findBriefForItinerary(notification.itinerary)
                if (brief != null && brief.location != null) {
                    DatabaseManager.getInstance(appContext).locationDao.refresh(brief.location)
                    val location = brief.location
                    locationName = location.getName()
                    // Saves the resolved location on the notification row; a failed update is only
                    // logged and the name is still substituted.
                    try {
                        notification.locationOfDay = brief.location
                        dao.update(notification)
                    } catch (e: SQLException) {
                        Logger.logErrorWithTag(javaClass,"Notification has a LOCATION_OF_DAY tag but brief doesn't have a location of day.")
                        Logger.logException(e)
                    }
                }
            } catch (e: SQLException) {
                Logger.logErrorWithTag(javaClass,"Notification has a LOCATION_OF_DAY tag but brief doesn't have a location of day.")
                Logger.logException(e)
            }

            notificationVM.content = notificationVM.content.replace("[LOCATION_OF_DAY]", locationName)
        }
        val categoryResId: Int
        // category 1: time notification, 0: gps notification
        when (notificationVM.category) {
            1 -> categoryResId = R.string.ga_event_action_notifications_time
            0 -> categoryResId = R.string.ga_event_action_notifications_gps
            else -> return
        }
        // The !! makes a non-null itinerary a precondition here. The label is the ref prefix
        // followed by the quoted content, e.g. prefix P1 and content Hello give P1, "Hello".
        app.trackItineraryEvent(R.string.ga_event_category_notifications, categoryResId, notification.itinerary!!.getRefPrefix() + ", \"" + notificationVM.content + "\"")
        deliverNotification(app, appContext, notificationVM, notification)
    }

    /**
     * Shows the 24h reminder for a flight, as a system notification or,
     * when the app is active, as an in-app dialog.
     */
    fun show24hFlightReminder(context: Context, flightId: Int, itineraryId: Int) {
        var appContext = context
        val db = DatabaseManager.getInstance(appContext)
        val flight = db.flightDao.queryForId(flightId)
        if (flight == null) {
            Logger.logException(Exception("Flight was null"))
            return
        }
        // departure only feeds the date part of the text; the time part comes from
        // FlightTimeFormatter.
        val departure = DateTime(flight.departureScheduledTimestamp)
        val flightTime = FlightTimeFormatter.getDepartureTimeDisplay(appContext, flight)
        val timeDisplay: String
        // Joins time and suffix with a space, e.g. 10:30 and PM give 10:30 PM; a null or empty
        // suffix leaves just 10:30.
        if (TextUtils.isEmpty(flightTime.suffix)) {
            timeDisplay = flightTime.time
        } else {
            timeDisplay = flightTime.time + " " + flightTime.suffix
        }
        // Arguments fill the localized template in order: flight code (airline code, dash, flight
        // number, e.g. XY-123), departure city, arrival city, time display, formatted date.
        val text = String.format(Locale.getDefault(),
                appContext.getString(R.string.flight_24h_reminder_text),
                flight.airlineCode + "-" + flight.flightNumber,
                flight.departureCityName,
                flight.arrivalCityName,
                timeDisplay,
                FlightTimeFormatter.formatDate(departure))
        // Stays null when the insert throws, and that null is then passed to both the system
        // notification and the dialog event.
        var notificationId: Long? = null
        try {
            notificationId = db.notificationDao.createNotificationForItineraryId(appContext, text, itineraryId)
        } catch (e: SQLException) {
            Logger.logException(e)
        }

        (appContext.getApplicationContext() as BaseApp).trackItineraryEvent(R.string.ga_event_category_notifications, R.string.ga_event_action_notifications_flights_24h_reminder, text)
        val app = GalsatiaApplication.getInstance()
        // Picks the path the way deliverNotification does: a system notification while the app is
        // inactive, otherwise an EventBus event for a dialog. The !! requires the application
        // instance to exist.
        if (!app!!.isActive) {
            NotificationHelper.showFlightNotification(appContext, text, notificationId, flightId, itineraryId)
        } else {
            EventBus.getDefault().post(FlightsReminderDialogEvent(text, notificationId))
        }
    }

    /**
     * Registers time and GPS notifications for itinerary
     * 1. Gets TIME notifications for itinerary id.
     * 2. Create alarm broadcasts for TIME notifications
     * 3. Gets GPS notifications for itinerary id.
     * 4. Create geofence transition broadcasts for GPS notifications
     */
    fun registerTimeNotifications(context: Context, itineraryId: Int, dayMillis: Long, itineraryTimeZone: String) {
        // type 1: time notifications
        val timeNotifications = DatabaseManager.getInstance(context).notificationDao.findByItineraryAndType(itineraryId, 1)
        Logger.logInfoWithTag(NotificationScheduler::class.java, "Registering " + timeNotifications.size + " time notifications.")
        var i = 0
        val size = timeNotifications.size
        while (i < size) {
            // Each time notification gets an alarm at the instant Notification.toEpochMillis
            // derives from the same dayMillis and itinerary time zone.
            scheduleTimeNotification(context, timeNotifications[i], dayMillis, itineraryTimeZone)
            i++
        }

        // type 0: gps notifications
        val gpsNotifications = DatabaseManager.getInstance(context).notificationDao.findByItineraryAndType(itineraryId, 0)
        // GPS notifications are only turned into geofences when location permission is granted;
        // otherwise they are skipped with a warning.
        registerGeofences(context, gpsNotifications)
    }

    /**
     * Registers flight reminders for all flights of the itinerary
     */
    private fun registerFlightReminders(context: Context, itineraryId: Int) {
        // In this object only refreshFlightReminders calls this, right after cancelling the same
        // itinerary's reminders.
        val flights = DatabaseManager.getInstance(context).flightDao.findByItinerary(itineraryId)
        for (flight in flights) {
            scheduleFlightReminder(context, flight, itineraryId)
        }
    }

    /**
     * Schedules flight reminder for flight which is 24 hours before flight takes off
     */
    fun scheduleFlightReminder(context: Context, flight: Flight, itineraryId: Int) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Fires exactly one day before scheduled departure, e.g. a departure at 100,000,000 ms
        // gives 100,000,000 − 86,400,000 = 13,600,000 ms.
        val timeToShow = flight.departureScheduledTimestamp - DateUtils.DAY_IN_MILLIS
        val intent = NotificationBroadcastReceiver.createFlightReminderIntent(context, flight.id, itineraryId)
        // Request code is flight.id + 10000 (flight 7 gives 10007); cancelFlightNotification
        // builds the same code and intent, which is how it finds this alarm.
        val alarmIntent = PendingIntent.getBroadcast(context, flight.id + 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // A reminder time already in the past is not scheduled; the alarm is only cancelled so no
        // earlier reminder for this flight stays pending.
        if (timeToShow > System.currentTimeMillis()) {
            Logger.logInfoWithTag(NotificationScheduler::class.java, "Setting alarm for flights 24h reminder on " + DateTime(
                    timeToShow).toString() + ", flight id: #" + flight.id + ", timeToShow: " + timeToShow)
            // Clears any earlier alarm for this PendingIntent before the new time is set.
            manager.cancel(alarmIntent)
            // setExactAndAllowWhileIdle lets the alarm fire during Doze from API 23; from API 19
            // plain set may be batched, so setExact is used; before 19 set is already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToShow, alarmIntent)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, timeToShow, alarmIntent)
                } else {
                    manager.set(AlarmManager.RTC_WAKEUP, timeToShow, alarmIntent)
                }
            }
        } else {
            manager.cancel(alarmIntent)
        }
    }

    /**
     * Sets an alarm for AutoOpeningBReceiver at the given epoch time, passed through as given;
     * AlarmManager delivers a past trigger time promptly. The request code notificationId.toInt()
     * is also used by time notifications, but the different receiver component keeps the
     * PendingIntents distinct. Below API 23 it uses set, which from API 19 may be delivered
     * inexactly.
     */
    fun scheduleAutoOpening(context: Context, time: Long, itineraryId: Int, notificationId: Long) {
        Logger.logInfoWithTag(NotificationScheduler::class.java, "Setting up autoopening at time:" + time + " for itinerary Id:" + itineraryId + " with notification Id: " + notificationId +", " + DateTime(time))
        val intent = AutoOpeningBReceiver.createIntent(context, notificationId, itineraryId)
        val alarmIntent = PendingIntent.getBroadcast(context, notificationId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent)
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent)
        }
    }

    /**
     * Cancels the pending flight reminder for a flight.
     */
    fun cancelFlightReminder(context: Context, flightId: Int, itineraryId: Int) {
        // The flight row is needed only to rebuild the intent; without it nothing can be
        // cancelled, so the call just logs a warning.
        val flight = DatabaseManager.getInstance(context).flightDao.queryForId(flightId)
        if (flight == null) {
            Logger.logWarningWithTag(NotificationScheduler::class.java, "Couldn't find flight for id: " + flightId)
            return
        }
        cancelFlightNotification(context, flight, itineraryId)
    }

    /**
     * Cancels all notifications for itinerary and registers them again.
     */
    fun rescheduleItinerary(context: Context, itineraryId: Int, dayMillis: Long, itineraryTimeZone: String) {
        // Cancelling first also clears the alarm cancelDailyAlarm targets, which
        // registerTimeNotifications does not set again.
        cancelAllForItinerary(context, itineraryId)
        registerTimeNotifications(context, itineraryId, dayMillis, itineraryTimeZone)
    }

    /**
     * Re-arms at the auto-open notification's createdAt even when that time has passed, unlike
     * rescheduleAutoOpeningIfFuture.
     */
    fun rescheduleAutoOpening(context: Context, itineraryId: Int) {
        cancelAutoOpening(context, itineraryId)
        val notification = DatabaseManager.getInstance(context).notificationDao.findAutoopenByItinerary(itineraryId)
        if (notification != null) {
            scheduleAutoOpening(context, notification.createdAt, itineraryId, notification.id)
        }
    }

    /**
     * A past createdAt leaves the auto-open alarm cancelled.
     */
    fun rescheduleAutoOpeningIfFuture(context: Context, itineraryId: Int) {
        cancelAutoOpening(context, itineraryId)
        val notification = DatabaseManager.getInstance(context).notificationDao.findAutoopenByItinerary(itineraryId)
        if (notification != null && notification.createdAt > System.currentTimeMillis()) {
            scheduleAutoOpening(context, notification.createdAt, itineraryId, notification.id)
        }
    }

    /**
     * Cancels and reschedules flight reminders for itinerary
     */
    fun refreshFlightReminders(context: Context, itineraryId: Int) {
        // Both steps query the itinerary's flights separately, so each flight found is first
        // cancelled, then re-armed if its reminder time is still ahead.
        cancelFlightReminders(context, itineraryId)
        registerFlightReminders(context, itineraryId)
    }

    /**
     * Cancels all time and geofence notifications for itinerary.
     * Cancels broadcasts for time and geofence notifications.
     */
    fun cancelAllForItinerary(context: Context, itineraryId: Int) {
        // Only alarms for notifications still stored for this itinerary can be matched, since the
        // PendingIntents are rebuilt from the rows queried here.
        cancelDailyAlarm(context, itineraryId)
        // type 1: time notifications
        val timeNotifications = DatabaseManager.getInstance(context).notificationDao.findByItineraryAndType(itineraryId, 1)
        cancelTimeNotifications(context, timeNotifications)
        // type 0: gps notifications
        val geofenceNotifications = DatabaseManager.getInstance(context).notificationDao.findByItineraryAndType(itineraryId, 0)
        cancelGeofences(context, geofenceNotifications)
    }

    fun cancelAutoOpening(context: Context, itineraryId: Int) {
        // Rebuilds the intent and request code scheduleAutoOpening uses, so matching depends on
        // this lookup returning the same notification id that was scheduled.
        val notification = DatabaseManager.getInstance(context).notificationDao.findAutoopenByItinerary(itineraryId)
        if (notification == null) {
            Logger.logInfoWithTag(NotificationScheduler::class.java, "Auto opening notification is null.")
            return
        }
        val notificationId = notification.id
        Logger.logInfoWithTag(NotificationScheduler::class.java, "Canceling autoopening for itin:" + itineraryId + " for notificationId:" + notificationId)
        val intent = AutoOpeningBReceiver.createIntent(context, notificationId, itineraryId)
        val alarmIntent = PendingIntent.getBroadcast(context, notificationId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(alarmIntent)
    }

    /**
     * Cancels all flight reminder broadcasts for itinerary
     */
    fun cancelFlightReminders(context: Context, itineraryId: Int) {
        // Each flight is cancelled whether or not a reminder was set; cancelling a PendingIntent
        // with no alarm has no effect.
        val flights = DatabaseManager.getInstance(context).flightDao.findByItinerary(itineraryId)
        for (flight in flights) {
            cancelFlightNotification(context, flight, itineraryId)
        }
    }

    /**
     * Sets the notification flag and posts the read state events when done.
     */
    fun requestNotificationData(context: Context, notificationId: Long) {
        // The flag is set on an io thread and observed on the main thread, so both events are
        // posted from the main thread and only after completion; onComplete does not run on error,
        // so no events are posted then.
        val notificationTap = NotificationLoader.setNotificationFlag(context, notificationId, true)
        notificationTap.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : ErrorLoggingCompletableObserver() {
            // The Disposable is not kept, so the work cannot be cancelled from here.
            public override fun onSubscribe(d: Disposable) {}
            public override fun onComplete() {
                EventBus.getDefault().post(NotificationReadStateChangeEvent(notificationId, true))
                EventBus.getDefault().post(ReadStateEventsHolder())
            }
        })
    }

    private fun deliverNotification(app: BaseApp, context: Context, vm: NotificationVM, notification: Notification) {
        // isActive chooses between a dialog event over EventBus and a system notification built by
        // NotificationHelper.
        if (app.isActive) {
            // The dialog needs an itinerary id and a lead name; if either is missing, only an
            // exception is logged and no dialog is posted.
            if (notification.itinerary == null) {
                Logger.logException(Exception("Itinerary is null in notification: " + notification.content))
            } else if (notification.itinerary!!.leadName == null) {
                Logger.logException(Exception("Lead name is null in notification: " + notification.content))

            } else {
                Logger.logInfoWithTag(NotificationScheduler::class.java, "Activity is visible, sending event to show dialog.")
                EventBus.getDefault().post(SingleNotificationDialogEvent(notification.itinerary!!.id.toLong(), vm))
            }
        } else {
            Logger.logInfoWithTag(NotificationScheduler::class.java, "Showing system notification: " + notification.content)
            NotificationHelper.showChannelNotification(context, notification, vm)
        }
        // The notification is marked delivered and shown in every branch, including when the
        // dialog was not posted.
        try {
            DatabaseManager.getInstance(context).notificationDao.markNotified(notification.id.toInt())
        } catch (e: SQLException) {
            Logger.logException(e)
        }
    }

    private fun scheduleTimeNotification(context: Context, notification: Notification, dayMillis: Long, itineraryTimeZone: String){
        // type 1: time notification
        if (notification.type != 1) {
            Logger.logException(Exception("notification should be of TIME type"))
            return
        }
        val notificationId = notification.id
        val intent = NotificationBroadcastReceiver.createIntent(context, notificationId)
        // Turns the notification's stored time into an epoch instant using the day start and
        // itinerary zone passed from registerTimeNotifications.
        val notificationTime = Notification.toEpochMillis(notification, dayMillis, itineraryTimeZone)

        Logger.logInfoWithTag(NotificationScheduler::class.java, "Setting alarm notificationId #" + notification.id + " on " + DateTime(
                notificationTime).toString() + ", " + notificationTime)
        // cancelTimeNotifications rebuilds this same request code and intent to cancel. Geofences
        // use the same pair as their PendingIntent, so both kinds reach the receiver carrying the
        // notification id.
        val alarmIntent = PendingIntent.getBroadcast(context, notificationId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Below API 23 this uses set; there is no separate setExact branch as in
        // scheduleFlightReminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime, alarmIntent)
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, notificationTime, alarmIntent)
        }
    }

    /**
     * Setups geofence transition broadcasts for gps notifications.
     * @param notifications GPS type notifications
     */
    private fun registerGeofences(context: Context, notifications: List<Notification>) {
        // Only coarse location permission is checked; without it none of the notifications is
        // registered.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.logWarningWithTag(NotificationScheduler::class.java, "Location permissions not granted")
        } else {
            Logger.logInfoWithTag(NotificationScheduler::class.java, "registering " + notifications.size + " gps notifications")
            var i = 0;
            val size = notifications.size
            while (i < size) {
                val notification = notifications[i]

                // fromDay and toDay are in seconds
                if (notification.fromDay * 1000L <= System.currentTimeMillis() && notification.toDay * 1000L > System.currentTimeMillis()) {
                    // The request id is the notification id as text, which cancelGeofences removes
                    // by. Radius is 20 * 1000 = 20,000 metres; expiry is toDay in ms minus now,
                    // e.g. 2,000,000,000 − 1,999,000,000 leaves 1,000,000 ms.
                    val geofence = Geofence.Builder().setRequestId(notification.id.toString())
                            .setCircularRegion(notification.latitude, notification.longitude, (20 * 1000).toFloat())
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                            .setExpirationDuration(DateTime(notification.toDay * 1000L)
                                    .minus(System.currentTimeMillis())
                                    .millis).build()
                    // INITIAL_TRIGGER_ENTER makes the geofence fire at once if the device is
                    // already inside the region when it is added.
                    val geofencingRequest = GeofencingRequest.Builder()
                            .addGeofence(geofence)
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_DWELL)
                            .build()
                    val intent = NotificationBroadcastReceiver.createIntent(context, notification.id)
                    val alarmIntent = PendingIntent.getBroadcast(context, notification.id.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    Logger.logInfoWithTag(NotificationScheduler::class.java, "Setting gps notificationId #" + notification.id + " on " + notification.latitude + " : " + notification.longitude)
                    val locationProvider = ReactiveLocationProvider(context)
                    // Geofences already registered with this PendingIntent are removed before the
                    // new one is added, so registering the same notification again replaces it
                    // instead of adding a second one. Both results are ignored.
                    locationProvider.removeGeofences(alarmIntent)
                            .flatMap({ locationProvider.addGeofences(alarmIntent, geofencingRequest) })
                            .subscribe({ }, { _ -> })
                }
                Logger.logInfoWithTag(NotificationScheduler::class.java, "Geofences has been added to API")
                i++
            }
        }
    }

    /**
     * Cancels pending alarms for time notifications.
     */
    private fun cancelTimeNotifications(context: Context, timeNotifications: List<Notification>) {
        // Rebuilds each alarm's PendingIntent from the notification id exactly as
        // scheduleTimeNotification did; here FLAG_UPDATE_CURRENT only serves to get the matching
        // PendingIntent to cancel.
        var i = 0
        val size = timeNotifications.size
        while (i < size) {
            val notificationId = timeNotifications[i].id
            val intent = NotificationBroadcastReceiver.createIntent(context, notificationId)
            val alarmIntent = PendingIntent.getBroadcast(context, notificationId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            manager.cancel(alarmIntent)
            Logger.logInfoWithTag(NotificationScheduler::class.java, "Canceled #" + notificationId)
            i += 1
        }
    }

    /**
     * Cancels the receiver alarm registered with the itinerary id as request code.
     */
    private fun cancelDailyAlarm(context: Context, itineraryId: Int) {
        // A bare class intent with itineraryId as request code; PendingIntent matching ignores
        // extras but compares action, data, type, class and categories, so only an alarm whose
        // intent matches on those fields is cancelled.
        val intent = Intent(context, NotificationBroadcastReceiver::class.java)
        val alarmIntent = PendingIntent.getBroadcast(context, itineraryId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(alarmIntent)
    }

    /**
     * Cancels geofence requests for notifications.
     */
    private fun cancelGeofences(context: Context, gpsNotifications: List<Notification>) {
        Logger.logInfoWithTag(NotificationScheduler::class.java, "canceling " + gpsNotifications.size + " gps notifications")
        // An empty list is skipped, so no removal call is made without ids.
        if (gpsNotifications.isNotEmpty()) {
            val requestIds = ArrayList<String>()
            var i = 0
            val size = gpsNotifications.size
            while (i < size) {
                // Ids are turned into text the same way registerGeofences sets request ids, which
                // is what removal matches on.
                requestIds.add(gpsNotifications[i].id.toString())
                i += 1
            }
            val locationProvider = ReactiveLocationProvider(context)
            // Removal is asynchronous; the success log runs only when the provider emits, and
            // errors are dropped.
            locationProvider.removeGeofences(requestIds)
                    .subscribe({ aBoolean -> Logger.logInfoWithTag(NotificationScheduler::class.java, "Canceled gps notifications " + Arrays.deepToString(requestIds.toTypedArray())) }, { })
        }
    }

    /**
     * Cancels flight notification for flight.
     */
    private fun cancelFlightNotification(context: Context, flight: Flight, itineraryId: Int) {
        // Intent and request code (flight.id + 10000) must stay identical to those in
        // scheduleFlightReminder for cancel to find the alarm.
        val intent = NotificationBroadcastReceiver.createFlightReminderIntent(context, flight.id, itineraryId)
        val alarmIntent = PendingIntent.getBroadcast(context, flight.id + 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        Logger.logInfoWithTag(NotificationScheduler::class.java, "Canceled flight notification for: " + flight)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(alarmIntent)
    }
}
