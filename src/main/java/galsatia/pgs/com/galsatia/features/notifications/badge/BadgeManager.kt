/*
 * Keeps the launcher icon badge and a stored copy of the count in the private "BADGE" preferences
 * in step. setCount and clear both update the badge through ShortcutBadger and then save the
 * value. refreshFromDatabase loads notification view models on the io scheduler and hands them, on
 * the main thread, to BadgeCountSubscriber, which calls setCount with the list size.
 */
package galsatia.pgs.com.galsatia.features.notifications.badge

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.leolin.shortcutbadger.ShortcutBadger
import galsatia.pgs.com.galsatia.itinerary.NotificationLoader
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM
import galsatia.pgs.com.galsatia.utils.Log2.Logger

object BadgeManager {
    /**
     * Created by the first saveCount call, using whichever context arrives first, and then reused
     * for every later save.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Example: setCount(ctx, 3) shows 3 on the icon and stores 3 under NOTIFICATION_COUNT.
     */
    fun setCount(context: Context, count: Int) {
        Logger.logDebug(javaClass, "Setting new notification count = $count from: ${context::class.java}")
        ShortcutBadger.applyCount(context, count)
        saveCount(context, "NOTIFICATION_COUNT", count)
    }

    private fun saveCount(context: Context, key: String, count: Int) {
        if (prefs == null) prefs = context.getSharedPreferences("BADGE", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs!!.edit().putInt(key, count).apply()
    }

    /**
     * An empty list sets the badge through setCount(0), not through removeCount.
     */
    fun refreshFromDatabase(context: Context) {
        Logger.logDebug(javaClass, "Setting new notifications from DB ctx: ${context::class.java}")
        NotificationLoader.loadNotificationVms(context, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BadgeCountSubscriber(context))
    }

    /**
     * Removes the badge rather than applying 0, but the stored value ends up the same as after
     * setCount(ctx, 0).
     */
    fun clear(context: Context) {
        Logger.logDebug(javaClass, "Setting new notification count to 0")
        ShortcutBadger.removeCount(context)
        saveCount(context, "NOTIFICATION_COUNT", 0)
    }

    /**
     * Each emitted list replaces the badge with its size, so if several lists arrive the last one
     * wins.
     */
    class BadgeCountSubscriber(private val context: Context): ErrorLoggingObserver<List<NotificationVM>>() {
        override fun onNext(notifications: List<NotificationVM>) {
            BadgeManager.setCount(context, notifications.size)
        }
    }
}
