/*
 * launch picks the intent and hands the first activity to follow. follow repeats settle, looks for
 * a newly started activity and polls workersBusy until the app goes quiet. start is the one place
 * where an intent becomes a running activity. texts and screenshot read the visible result
 * afterwards.
 */
package galsatia.pgs.com.galsatia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host's part of starting the app under Robolectric, as Android does: the launcher's (or a deep link's) intent
 * is resolved through the manifest, each activity the app starts is resolved and started the same way, and the main
 * looper runs (background threads get real time) until the screen settles. It creates no app class by hand.
 */
object AppHost {
    private val app get() = RuntimeEnvironment.getApplication()

    fun launch(deepLink: String? = null): Activity {
        // TestServer is started before any activity exists.
        TestServer.start()
        val intent = if (deepLink == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).addCategory(Intent.CATEGORY_BROWSABLE)
        return follow(start(intent))
    }

    /**
     * Starts what the app asked for last, then whatever that starts, until nothing new comes while the app's
     * worker threads are idle (real network and database work can take seconds), or until [seconds] have passed.
     */
    fun follow(first: Activity, seconds: Int = 60): Activity {
        var current = first
        var quiet = 0
        val end = System.currentTimeMillis() + seconds * 1000L
        // Each round advances the main looper's clock by 250 ms and sleeps 50 ms of real time, so
        // ten quiet rounds in a row take at least half a second.
        while (System.currentTimeMillis() < end && quiet < 10) {
            settle()
            // nextStartedActivity consumes the intent, so each start is followed once. The
            // application's queue is checked before the current activity's.
            val next = shadowOf(app).nextStartedActivity ?: shadowOf(current).nextStartedActivity
            if (next != null) { quiet = 0; current = start(next) } else if (workersBusy()) quiet = 0 else quiet++
        }
        return current
    }

    /** True while one of the app's worker threads (RxJava, OkHttp, AsyncTask) runs; a blocked network read counts. */
    private fun workersBusy() = Thread.getAllStackTraces().keys.any { t ->
        t !== Thread.currentThread() && t.state == Thread.State.RUNNABLE &&
            listOf("Rx", "OkHttp", "AsyncTask").any { t.name.startsWith(it) }
    }

    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun start(intent: Intent): Activity {
        // Resolution goes through the manifest; if nothing matches, the !! fails with a
        // NullPointerException.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // Making the intent explicit gives the built activity the same component the resolver
        // chose.
        intent.setClassName(info.packageName, info.name)
        val type = Class.forName(info.name).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // A view that is not VISIBLE is skipped together with all its children.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && !v.text.isNullOrBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // createBitmap rejects a zero size, so a view that is not yet laid out still gives a 1 by
        // 1 image.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
