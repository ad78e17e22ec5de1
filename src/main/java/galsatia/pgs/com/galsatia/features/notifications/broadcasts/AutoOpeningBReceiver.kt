/*
 * Handles a broadcast built by createIntent that carries a notification id and an itinerary id.
 * onReceive checks the itinerary id and finds the auto-open notification for it. It marks that
 * notification shown and picks its text, falling back to a string resource when the text is empty,
 * and then loads the itinerary off the main thread. On success, showAutoOpening picks either an
 * in-app dialog or a system notification and records a tracking event. Afterwards a
 * ReadStateEventsHolder is posted on the default EventBus. The dialog's positive button saves the
 * itinerary and opens the inspirations screen.
 */
package galsatia.pgs.com.galsatia.features.notifications.broadcasts

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.content.WakefulBroadcastReceiver
import android.support.v7.app.AlertDialog
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.dao.ItineraryDao
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.ReadStateEventsHolder
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.utils.ForegroundSingleton
import galsatia.utils.LocaleUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * This broadcast shows a local notification with content, or a dialog opening
 * the Inspiration activity, for the itinerary defined by EXTRA_ITINERARY_ID.
 *
 * Notification is shown only if app is in background.
 */
class AutoOpeningBReceiver : WakefulBroadcastReceiver() {
    companion object {
        /**
         * createIntent writes the extras under these keys and onReceive reads them back.
         */
        var itineraryIdExtra = "EXTRA_ITINERARY_ID"
        var notificationIdExtra = "EXTRA_NOTIFICATION_ID"
        private const val autoOpenItineraryKey = "AUTOOPEN_ITIN_ID"

        /**
         * notificationId is stored as a Long and itineraryId as an Int to match getLongExtra and
         * getIntExtra; a different stored type would make the getters return the -1 default.
         */
        fun createIntent(context: Context, notificationId: Long, itineraryId: Int): Intent {
            val intent = Intent(context, AutoOpeningBReceiver::class.java)
            intent.putExtra(notificationIdExtra, notificationId)
            intent.putExtra(itineraryIdExtra, itineraryId)
            return intent
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Logger.logInfoWithTag(javaClass, "Received auto opening broadcast.")

        val notificationId: Long
        val itineraryId: Int

        // A null intent ends handling after a warning.
        if (intent == null) {
            Logger.logWarningWithTag(javaClass, "Auto opening intent is empty.")
            return
        } else {
            // Only itineraryId is checked; a missing notification id stays -1 and is passed on
            // unchanged.
            notificationId = intent.getLongExtra(notificationIdExtra, -1)
            itineraryId = intent.getIntExtra(itineraryIdExtra, -1)

            if (itineraryId == -1) {
                Logger.logWarningWithTag(javaClass, "Wrong itineraryId")
                return
            }

            Logger.logInfoWithTag(javaClass, "Notification id: $notificationId, Itinerary ID: $itineraryId")
        }

        // These database calls run synchronously in onReceive, before the reactive itinerary load
        // starts.
        val itineraryDao = DatabaseManager.getInstance(context).itineraryDao
        val notificationDao = DatabaseManager.getInstance(context).notificationDao

        val notification = notificationDao.findAutoopenByItinerary(itineraryId)

        // Stays empty when the itinerary has no auto-open notification, so the dialog,
        // notification and tracking label then get "".
        var content = ""

        if (notification != null) {
            content = notification.content

            // Example: null or "" content becomes the inspirations_dialog_message string.
            if (content == null || content.isEmpty()) {
                content = context.getString(R.string.inspirations_dialog_message)
            }

            // The shown state and time are written before the itinerary loads, so the record
            // counts as shown even if the load fails later.
            notification.notifiedAt = Date().time
            notification.setShowed(true)
            notificationDao.update(notification)
        }

        val finalContent = content
        // The load runs on io and the result arrives on the main thread; on error onSuccess is not
        // called, so nothing is shown, tracked or posted.
        ItineraryRepository.getItinerary(context, itineraryId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
                    override fun onSuccess(itinerary: Itinerary) {
                        showAutoOpening(itinerary, context, itineraryDao, itineraryId, notificationId, finalContent)
                        EventBus.getDefault().post(ReadStateEventsHolder())
                    }

                    // The Disposable is not kept, so this load cannot be cancelled from here.
                    override fun onSubscribe(d: Disposable) {}
                })
    }

    /**
     * When the loaded id matches the requested one, a foreground app gets the dialog and a
     * background app gets a system notification, and both cases are tracked. When the ids differ,
     * a notification is shown and tracked only while the app is in the background; otherwise
     * nothing happens.
     */
    private fun showAutoOpening(itinerary: Itinerary, context: Context, itineraryDao: ItineraryDao, itineraryId: Int, notificationId: Long, content: String) {
        if (itinerary.id == itineraryId) {
            if (ForegroundSingleton.get().isForeground) {
                Logger.logInfoWithTag(javaClass, "Showing auto opening dialog for itinerary ID: $itineraryId")
                showAutoOpenDialog(itinerary, itineraryDao, content)
            } else {
                Logger.logInfoWithTag(javaClass, "Showing auto opening system notification for itinerary ID: $itineraryId")
                NotificationHelper.showItineraryNotification(context, itinerary, notificationId, content)
            }

            trackAutoOpening(context, content, itinerary.refNumber)
        } else {
            Logger.logInfoWithTag(javaClass, "Showing system notification if app is in background.")
            if (ForegroundSingleton.get().isInBackground) {
                trackAutoOpening(context, content, itinerary.refNumber)
                NotificationHelper.showItineraryNotification(context, itinerary, notificationId, content)
            }
        }
    }

    /**
     * The label joins the region-stripped reference number with the quoted content, e.g. content
     * Hi gives <stripped ref>, "Hi".
     */
    private fun trackAutoOpening(context: Context, content: String, refNumber: String) {
        val application = context.applicationContext as BaseApp
        application.trackItineraryEvent(R.string.ga_event_category_notifications, R.string.ga_event_action_notifications_auto_opening,
                "${LocaleUtils.stripRegion(refNumber)}, \"$content\"")
    }

    private fun showAutoOpenDialog(itinerary: Itinerary, itineraryDao: ItineraryDao, content: String) {
        // The dialog is built on the main looper for the current foreground activity, and it is
        // skipped when that activity is already InspirationsActivity.
        Handler(Looper.getMainLooper()).post {
            val lastActivity = ForegroundSingleton.get().currentActivity()

            if (lastActivity !is InspirationsActivity) {
                val builder = AlertDialog.Builder(lastActivity)
                builder.setTitle(lastActivity.getString(R.string.inspirations))
                builder.setMessage(content)
                // The itinerary is saved first, then its reference code is read back by id and
                // used to open InspirationsActivity; itinerary.id!! throws if the id is null.
                builder.setPositiveButton(R.string.autoopen_view, { _, _ ->
                    Logger.logInfoWithTag(javaClass, "Opening inspiration")
                    itineraryDao.createOrUpdate(itinerary)

                    val refCode = DatabaseManager.getInstance(lastActivity).itineraryDao.findReferenceCodeById(itinerary.id!!.toLong())
                    InspirationsActivity.openAsChild(lastActivity, refCode, false)
                })

                // Dismissing only cancels the dialog and stores nothing.
                builder.setNegativeButton(R.string.autoopen_dismiss, { dialog, _ ->
                    Logger.logInfoWithTag(javaClass, "Autoopening dialog dismissed")
                    dialog.cancel()
                })

                builder.create().show()
            }
        }
    }
}
