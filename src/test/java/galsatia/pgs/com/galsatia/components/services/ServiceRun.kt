/*
 * Lets a test collect the service start requests the app made, run them through Robolectric's
 * service controller and wait for their results. await alternates between advancing the main
 * looper and short real sleeps, so work on other threads can progress while main-thread callbacks
 * still run.
 */
package galsatia.pgs.com.galsatia.components.services

import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helper of helper JC: runs the services the app asked to start and waits for their results. */
object ServiceRun {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (other threads run in real time) until [done] holds. */
    fun await(seconds: Int = 20, done: () -> Boolean) {
        // The deadline is wall-clock time, so the default 20 means 20 real seconds, not looper
        // time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass moves the main looper's clock forward by 100 ms and runs whatever became
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The start requests the app made since the last call. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    fun started(type: Class<*>): List<Intent> = started().filter { it.component?.className == type.name }

    fun start(intent: Intent): Service {
        val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        // The service is created and given one start command with flags 0 and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
    }
}
