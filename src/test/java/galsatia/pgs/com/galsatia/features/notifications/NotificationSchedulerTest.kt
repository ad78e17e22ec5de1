/*
 * Checks the trip's notification scheduling end to end. Storing a trip leaves alarms in the shadow
 * AlarmManager and geofences in ShadowGeofencingApi. Each test finds an alarm by one extra of its
 * PendingIntent, sends it as the system would, and checks what NotificationManager lists or which
 * dialog is showing. Helpers pick stored notifications by type: type 1 is the timed one, and type
 * 0 is the one with a geofence. Delivery goes through broadcasts and services, so every send or
 * reboot is followed by several AppHost.settle rounds before anything is asserted.
 */
package galsatia.pgs.com.galsatia.features.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.utils.ForegroundSingleton
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowDialog
import stubs.gms.ShadowGeofencingApi

@RunWith(RobolectricTestRunner::class)
class NotificationSchedulerTest {
    /**
     * These are getters, not stored values, so each use reads the Application and system services
     * of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notificationDao get() = DatabaseManager.getInstance(app).notificationDao

    @Before
    fun newProcess() {
        StoredTrip.newProcess()
        // a new process also tracks the activities of this test's Application, and knows no geofences
        ForegroundSingleton::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ForegroundSingleton.register(app)
        ShadowGeofencingApi.reset()
    }

    /** Stores the sample trip as its login does; location is allowed. */
    private fun storeTrip(): Itinerary {
        // Coarse location is granted before store, so the scheduling that storing triggers is
        // allowed to add geofences.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val trip = StoredTrip.store()
        // Settling lets the work that store started finish before a test reads alarms or
        // geofences.
        AppHost.settle()
        return trip
    }

    /**
     * single fails unless exactly one alarm carries that extra with that value, so a duplicate
     * schedule also fails. The comparison is equals on the boxed extra, so the type must match: an
     * Int 71 never equals a Long 71.
     */
    private fun alarm(extra: String, value: Any): ScheduledAlarm =
        alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.extras?.get(extra) == value }

    private fun fire(alarm: ScheduledAlarm) {
        // send fires the PendingIntent as the alarm would. The four settle rounds let the
        // broadcast, any service it starts and that service's follow-up work complete.
        alarm.operation!!.send()
        repeat(4) { AppHost.settle() }
    }

    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * If a notification has no EXTRA_TEXT, Kotlin's toString on null gives the string "null", so
     * the text comparisons simply fail rather than throw.
     */
    private fun text(notification: android.app.Notification) = notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString()
    private fun shownTexts() = shown().map { text(it) }

    /**
     * Only dialogs still on screen count, and mapNotNull drops those without the standard message
     * view.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }

    /** The GPS notification's days are moved around today, so its geofence is due now. */
    private fun gpsNotificationDueToday(fromDays: Int = -1, toDays: Int = 1): Notification {
        // Fails unless exactly one stored notification has type 0.
        val gps = notificationDao.queryForAll().single { it.type == 0 }
        // fromDay and toDay are in epoch seconds, and 86400L keeps the product a Long. With the
        // defaults and a clock at 1000000 s, the window runs from 913600 to 1086400.
        gps.fromDay = System.currentTimeMillis() / 1000 + fromDays * 86400L
        gps.toDay = System.currentTimeMillis() / 1000 + toDays * 86400L
        notificationDao.update(gps)
        return gps
    }

    @Test
    fun aTimeNotificationFiresAtItsTimeAndItsTapOpensTheApp() {
        storeTrip()
        val time = notificationDao.queryForAll().single { it.type == 1 }
        val alarm = alarm("EXTRA_NOTIFICATION_ID", time.id)
        // deliveryAt 8:00, showAt -1: the day before departure (1 June 2027), in the trip's time zone
        assertEquals(DateTime(2027, 5, 31, 8, 0, DateTimeZone.forID("Europe/Rome")).millis, alarm.triggerAtMs)

        fire(alarm)
        // The first delivery shows exactly this one text.
        assertEquals(listOf("Your transfer leaves at 9:00."), shownTexts())
        // each broadcast sets the badge to the unread notifications delivered before it: a second delivery counts the first
        fire(alarm)
        assertEquals(1, app.getSharedPreferences("BADGE", 0).getInt("NOTIFICATION_COUNT", -1))

        // The intent behind the notification's tap is started through AppHost and followed to the
        // screen it opens, where the same text must appear in a dialog.
        val tap = shadowOf(shown().single { text(it) == "Your transfer leaves at 9:00." }.contentIntent).savedIntent
        AppHost.follow(AppHost.start(tap))
        assertTrue(dialogTexts().contains("Your transfer leaves at 9:00."))
    }

    @Test
    fun afterARestartAllAreScheduledAgainAndEnteringAGeofenceShowsItsNotification() {
        storeTrip()
        val gps = gpsNotificationDueToday()
        // Every alarm and geofence is dropped, as a reboot would drop them, so anything found
        // afterwards was recreated by the boot broadcast alone.
        alarmManager.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        ShadowGeofencingApi.reset()

        // setPackage makes the broadcast explicit, so it reaches this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        repeat(4) { AppHost.settle() }

        // The geofence is keyed by the notification id as a string, and it is the only one because
        // its window includes now.
        assertEquals(setOf(gps.id.toString()), ShadowGeofencingApi.geofences.keys)
        val time = notificationDao.queryForAll().single { it.type == 1 }
        alarm("EXTRA_NOTIFICATION_ID", time.id)
        // the flight BA 560 leaves at 1811833200 s: its reminder is a day earlier
        assertEquals(1811833200000L - 86400000L, alarm("EXTRA_FLIGHT_24H_REMINDER_FLIGHT_ID", 71).triggerAtMs)

        // Simulates the device entering that geofence. The notification comes from the transition,
        // not from an alarm.
        ShadowGeofencingApi.enter(app, gps.id.toString())
        repeat(4) { AppHost.settle() }
        assertEquals(listOf("Welcome to Florence!"), shownTexts())
    }

    @Test
    fun aFlightsReminderShowsItsFlightAndItsTapMarksItRead() {
        storeTrip()
        // The flight id is passed as an Int, so it matches only an extra stored as an Int.
        fire(alarm("EXTRA_FLIGHT_24H_REMINDER_FLIGHT_ID", 71))
        val text = shownTexts().single()
        // The whole text is the assertion message, so a failure shows what the reminder actually
        // said.
        assertTrue(text, text.contains("BA-560") && text.contains("London") && text.contains("Rome"))

        // the tap opens the flight with the reminder; dismissing it marks the stored reminder (its Long id) read
        AppHost.follow(AppHost.start(shadowOf(shown().single().contentIntent).savedIntent))
        // Picks the open dialog whose message equals the reminder's text. single fails if none or
        // several do.
        val dialog = ShadowDialog.getShownDialogs().single { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }
        (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        repeat(4) { AppHost.settle() }
        // The stored reminder is found by its content, since the test does not hold its id.
        assertTrue(notificationDao.queryForAll().single { it.content == text }.isRead)
    }

    @Test
    fun anInspirationOpensItselfAsANotificationInTheBackgroundAndAsADialogInFront() {
        val trip = storeTrip()
        val autoOpen = Notification().apply {
            // Type 3 with createdAt one hour (3_600_000 ms) ahead, so the scheduler has a future
            // time to set its alarm for.
            content = "Time to dream of Rome"; type = 3; itinerary = trip; createdAt = System.currentTimeMillis() + 3_600_000
        }
        notificationDao.create(autoOpen)
        // The notification is created after store, so its alarm exists only once
        // rescheduleAutoOpening is called explicitly.
        NotificationScheduler.rescheduleAutoOpening(app, trip.id!!)
        val alarm = alarm("EXTRA_NOTIFICATION_ID", autoOpen.id)
        assertEquals(autoOpen.createdAt, alarm.triggerAtMs)

        // No activity is in front, so delivery shows a system notification.
        fire(alarm)
        assertEquals(listOf("Time to dream of Rome"), shownTexts())

        // With the app launched in front, the same alarm opens a dialog instead.
        AppHost.launch()
        fire(alarm)
        assertTrue(dialogTexts().contains("Time to dream of Rome"))
    }

    @Test
    fun aGeofenceIsAddedOnlyWithinItsDays() {
        val trip = storeTrip()
        // A window from tomorrow to three days ahead has not started, so no geofence is added.
        val gps = gpsNotificationDueToday(fromDays = 1, toDays = 3)
        NotificationScheduler.rescheduleItinerary(app, trip.id!!, trip.departureDate!!, trip.timeZone)
        AppHost.settle()
        assertEquals(emptySet<String>(), ShadowGeofencingApi.geofences.keys)

        // A window that ended yesterday adds none either.
        gpsNotificationDueToday(fromDays = -3, toDays = -1)
        NotificationScheduler.rescheduleItinerary(app, trip.id!!, trip.departureDate!!, trip.timeZone)
        AppHost.settle()
        assertEquals(emptySet<String>(), ShadowGeofencingApi.geofences.keys)

        // A window starting at the current second includes now, so exactly this geofence is added.
        gpsNotificationDueToday(fromDays = 0, toDays = 1)
        NotificationScheduler.rescheduleItinerary(app, trip.id!!, trip.departureDate!!, trip.timeZone)
        AppHost.settle()
        assertEquals(setOf(gps.id.toString()), ShadowGeofencingApi.geofences.keys)
    }

    @Test
    fun withNotificationsOffNoneIsShown() {
        storeTrip()
        // The setting is switched off before either alarm fires. Neither the timed notification
        // nor the flight reminder may then reach NotificationManager.
        AppSettings.getInstance(app).notificationsEnabled = false
        fire(alarm("EXTRA_NOTIFICATION_ID", notificationDao.queryForAll().single { it.type == 1 }.id))
        fire(alarm("EXTRA_FLIGHT_24H_REMINDER_FLIGHT_ID", 71))
        assertEquals(emptyList<String>(), shownTexts())
    }
}
