/*
 * Logs into a trip whose booking carries an inspiration and checks the one-time alarm set for its
 * auto-open time. The alarm's PendingIntent targets AutoOpeningBReceiver. The test fires that
 * alarm and accepts the dialog it brings up. Then it checks that the inspiration opens on top of
 * the home screen rather than as a screen of its own with a drawer.
 */
package galsatia.pgs.com.galsatia.features.inspirations

import android.app.AlarmManager
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.notifications.broadcasts.AutoOpeningBReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

/** A trip whose booking carries an inspiration (stand-in trip AUD2027-5678), opening it by itself at its auto-open time. */
@RunWith(RobolectricTestRunner::class)
class TripInspirationTest {
    @Test
    fun theTripsInspirationOpensOverItsHomeScreenAtItsAutoOpenTime() {
        val home = StoredTrip.logIn("AUD2027", "5678")
        assertEquals(MainActivity::class.java, home.javaClass) // its time has not come yet

        val app = RuntimeEnvironment.getApplication()
        // Exactly one scheduled alarm must target AutoOpeningBReceiver; alarms aimed at other
        // components are ignored.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .single { shadowOf(it.operation).savedIntent.component?.className == AutoOpeningBReceiver::class.java.name }
        // The trigger time is the inspiration's auto-open instant in epoch milliseconds.
        assertEquals(Instant.parse("2036-01-01T09:00:00Z").toEpochMilli(), alarm.triggerAtMs)
        assertEquals(0L, alarm.intervalMs) // once

        // Sending the PendingIntent delivers the broadcast as the alarm would when it fires.
        alarm.operation!!.send()
        repeat(8) { AppHost.settle() }
        // Of all AlertDialogs shown so far, exactly one is still showing with this message, and
        // its positive button accepts the offer.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .single { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == "Ideas for your trip are waiting" }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val inspiration = AppHost.follow(home)
        assertEquals(InspirationsActivity::class.java, inspiration.javaClass)
        assertTrue(AppHost.texts(inspiration).containsAll(listOf("Lakes", "Coast")))
        assertNull(inspiration.findViewById(R.id.left_drawer)) // a child of the home screen: no drawer of its own
    }
}
