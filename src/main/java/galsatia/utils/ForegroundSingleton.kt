/*
 * Keeps one lifecycle callback per Application, which records resume and pause events. The rest of
 * the app reads the flags and the last activity through get. register creates and registers the
 * instance, while get only returns it.
 */
package galsatia.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks whether one of the app's activities is resumed, and which activity was resumed last.
 * register must be called once from Application.onCreate before get is used.
 */
class ForegroundSingleton private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Held weakly so this tracker does not keep a finished activity in memory.
     */
    private var resumedActivity: WeakReference<Activity>? = null

    var isForeground: Boolean = false
        private set

    val isInBackground: Boolean
        get() = !isForeground

    /**
     * The activity resumed most recently; it may since have been paused. Throws when no activity
     * has been resumed yet or it was garbage collected.
     */
    val lastActivity: Activity
        get() = resumedActivity?.get() ?: throw IllegalStateException("No activity was resumed")

    fun currentActivity(): Activity = lastActivity

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
        isForeground = true
    }

    override fun onActivityPaused(activity: Activity) {
        // Any pause clears the flag, so it reads false while one activity pauses and the next
        // resumes.
        isForeground = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Only the recorded activity clears the reference; destroying an older one behind it
        // changes nothing.
        if (resumedActivity?.get() === activity) {
            resumedActivity = null
        }
    }

    companion object {
        private var instance: ForegroundSingleton? = null
        private var registeredTo: Application? = null

        /** Once per Application: a process has one, a test host makes a new one for each test. */
        fun register(application: Application): ForegroundSingleton {
            // A repeat call with the same Application returns the existing instance without
            // registering again, so events are not counted twice. A new Application gets a fresh
            // instance, and the old one stays registered to the old Application.
            if (instance == null || registeredTo !== application) {
                registeredTo = application
                val singleton = ForegroundSingleton()
                application.registerActivityLifecycleCallbacks(singleton)
                instance = singleton
            }
            return instance!!
        }

        fun get(): ForegroundSingleton {
            return instance ?: throw IllegalStateException("ForegroundSingleton.register was not called")
        }
    }
}
