/*
 * Handles incoming Firebase push messages by branching on the payload's "type" and reference keys.
 * onCreate injects dependencies before any message is handled. onMessageReceived tries its cases
 * in a fixed order: flight alerts, then any payload with "referenceNumber", then "OVERLAY", then
 * "NOTE" with "itinerary". Each of the first three returns, so only one branch runs per message.
 * Messages with text are stored through the notification DAO. They are then shown as EventBus
 * dialog events when the app is active, or as system notifications with a badge refresh otherwise.
 * Data refreshes are handed to the refresh and sync services, and a force-update dialog is posted
 * to the main thread when the app is in the foreground.
 */
package galsatia.pgs.com.galsatia.features.notifications.fcm

import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.appex.audley.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.Disposable
import java.sql.SQLException
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshService
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.flights.services.FlightsRefreshService
import galsatia.pgs.com.galsatia.features.journals.service.SyncJournalService
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.features.notifications.badge.BadgeManager
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.FlightsUpdateNotificationDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.ForceUpdateNotificationDialogEvent
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.ReadStateEventsHolder
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.utils.ForegroundSingleton
import galsatia.utils.LocaleUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager

class MyFcmListenerService : FirebaseMessagingService() {
    @Inject
    lateinit var appComponent: InspirationManager

    override fun onCreate() {
        super.onCreate()
        (application as BaseApp).appScopedComponent.inject(this)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        Logger.logInfoWithTag(javaClass, "Received push notification.")
        val data = message!!.data

        val type = data["type"]
        // The match is exact and case-sensitive. Because this branch runs first, a flight alert
        // that also carries "referenceNumber" never reaches the generic itinerary branch.
        val isFlightAlert = type == "FLIGHT-ALERTS"


        if (isFlightAlert) {
            Logger.logInfoWithTag(javaClass, "Received flights update request.")
            val refNumber = data["referenceNumber"]

            // A missing or empty reference ends handling of the whole message; no later branch is
            // tried.
            if (refNumber.isNullOrEmpty()) {
                Logger.logException(Exception("No ref number passed"))
                return
            }

            // The lookup is asynchronous. The refresh and notification happen only in onSuccess,
            // after the itinerary is found, while the return below runs right after subscribing.
            val observable = ItineraryRepository.getItineraryByReference(applicationContext, refNumber!!)
            observable.subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
                override fun onSuccess(itinerary: Itinerary) {
                    (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_refresh, R.string.ga_event_action_refresh_flights_automatic, itinerary.refPrefix)
                    FlightsRefreshService.startRefresh(applicationContext, itinerary.id, true)
                    showFlightNotification(data, refNumber, itinerary.id)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    Logger.logException(Exception("Reference number provided by push is probably not logged in app"))
                }

                override fun onSubscribe(d: Disposable) {
                }
            })

            return
        }

        // Reached by any non-flight message carrying "referenceNumber", whatever its type, so such
        // OVERLAY or NOTE payloads are treated as itinerary updates.
        val refNumber = data["referenceNumber"]
        if (refNumber != null) {
            Logger.logInfoWithTag(javaClass, "Received itinerary update request.")
            (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_refresh, R.string.ga_event_action_refresh_itinerary_automatic, LocaleUtils.stripRegion(refNumber))

            val text = data["notificationText"]
            // Stays null when the text is empty or the insert throws SQLException, and that null
            // is passed on to the dialog event or notification.
            var notificationId: Long? = null

            if (!TextUtils.isEmpty(text)) {
                try {
                    val dao = DatabaseManager.getInstance(this).notificationDao
                    notificationId = dao.createMessageNotification(this, text!!, refNumber)
                } catch (e: SQLException) {
                    Logger.logException(e)
                }

                (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_notifications, R.string.ga_event_action_notifications_force_update, LocaleUtils.stripRegion(refNumber) + ", \"" + text + "\"")

                // Active app: the open UI gets a dialog event and a read-state event. Otherwise a
                // system notification is shown and the badge count is recomputed from the
                // database.
                if ((application as BaseApp).isActive) {
                    EventBus.getDefault().post(ForceUpdateNotificationDialogEvent(text, notificationId))
                    EventBus.getDefault().post(ReadStateEventsHolder())
                } else {
                    NotificationHelper.showTextNotification(this, notificationId, text!!)
                    BadgeManager.refreshFromDatabase(applicationContext)
                }
            }

            // The timestamp lives on the application object, so it is shared across messages. Zero
            // means no refresh yet. Example: last refresh at 10,000 ms and a push at 10,800 gives
            // 11,000 >= 10,800, so only the badge is refreshed. A push at 11,500 starts a refresh
            // and stores 11,500.
            val timestamp = (application as BaseApp).timestamp

            // Skips the refresh if another one was started within the last second
            if (timestamp != 0L && timestamp + 1000 >= System.currentTimeMillis()) {
                BadgeManager.refreshFromDatabase(baseContext)
            } else {
                (application as BaseApp).timestamp = System.currentTimeMillis()
                checkForceUpdate()
                ItineraryRefreshService.startItineraryRefresh(this, refNumber, true)
            }

            return
        }

        if (type == "OVERLAY") {
            // The payload must contain "referenceNumbers"; the non-null cast fails if the key is
            // absent.
            val referenceNumbers = data["referenceNumbers"] as String
            Logger.logInfoWithTag(javaClass, "Received inspirations update request.")
            // Runs before parsing, so the force-update dialog can appear even when the list turns
            // out empty.
            checkForceUpdate()

            // Parses a JSON array string such as ["A1","B2"] into a list. The TypeToken subclass
            // supplies the generic element type that is erased at runtime.
            val list = Gson().fromJson<MutableList<String>>(referenceNumbers, ReferenceNumbersTypeToken().type)

            if (list != null && list.isNotEmpty()) {
                Logger.logInfoWithTag(javaClass, "Updating overlay type with referenceNumbers count: ${list.size}")
                refreshReferenceHistory(list)

                for (item in list)
                    (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_refresh, R.string.ga_event_action_refresh_inspiration_automatic, LocaleUtils.stripRegion(item))
            } else
                Logger.logWarningWithTag(javaClass, "Got overlay update but reference numbers empty!")

            return
        }

        // Only NOTE messages with an "itinerary" key are acted on here; any other leftover message
        // is ignored without logging.
        val itineraryRefNumber = data["itinerary"]

        if (itineraryRefNumber != null) {
            if (type == "NOTE") {
                Logger.logInfoWithTag(javaClass, "Received notes update request.")
                // The journal sync and its tracking event happen only when isMobileConnected
                // reports false.
                if (!NetworkChecker.isMobileConnected(this)) {
                    SyncJournalService.startSyncByRef(this, itineraryRefNumber, true)
                    (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_refresh, R.string.ga_event_action_refresh_journals_automatic, LocaleUtils.stripRegion(itineraryRefNumber))
                }
            }
        }
    }

    /**
     * Returns quietly without notification text. A missing or non-numeric flightId is logged and
     * aborts, e.g. "42" becomes 42 but "abc" stops here. refNumber was already checked non-empty
     * by the caller.
     */
    private fun showFlightNotification(data: Map<String, String>, refNumber: String?, itineraryId: Int) {
        val text = data["notificationText"]

        if (text.isNullOrEmpty()) return

        val flightId = data["flightId"]

        if (flightId.isNullOrEmpty()) {
            Logger.logException(Exception("No flight id passed"))
            return
        }

        val idAsInt: Int

        try {
            idAsInt = flightId!!.toInt()
        } catch (e: NumberFormatException) {
            Logger.logException(Exception("Flight id was not a number"))
            return
        }

        // Remains null if the DAO insert fails; the dialog or notification is still shown with a
        // null id.
        var notificationId: Long? = null

        try {
            val dao = DatabaseManager.getInstance(this).notificationDao
            notificationId = dao.createNotificationForItinerary(this, text!!, refNumber!!)
        } catch (e: SQLException) {
            Logger.logException(e)
        }

        (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_notifications, R.string.ga_event_action_notifications_flights, LocaleUtils.stripRegion(refNumber) + ", \"" + text + "\"")

        // Same split as the itinerary branch: in-app dialog when active, system notification with
        // flight and itinerary ids plus badge refresh otherwise.
        if ((application as BaseApp).isActive) {
            EventBus.getDefault().post(FlightsUpdateNotificationDialogEvent(text!!, notificationId))
            EventBus.getDefault().post(ReadStateEventsHolder())
        } else {
            NotificationHelper.showFlightNotificationWithId(this, text!!, idAsInt, itineraryId, notificationId)
            BadgeManager.refreshFromDatabase(applicationContext)
        }
    }

    /**
     * Each reference is looked up in the stored history to choose an inspiration or an itinerary
     * refresh. Unknown references are logged and skipped without stopping the loop.
     */
    private fun refreshReferenceHistory(list: List<String>) {
        val history = ReferenceHistoryService(this)

        for (refNumber in list) {
            val historyItem = history.getReferenceHistoryByRefNumber(refNumber)

            if (historyItem != null) {
                if (historyItem.isInspiration) {
                    ItineraryRefreshService.startInspirationRefresh(this, refNumber, true)
                } else {
                    ItineraryRefreshService.startItineraryRefresh(this, refNumber, true)
                }
            } else
                Logger.logWarningWithTag(javaClass, "Ref number $refNumber not found")
        }
    }

    /**
     * Shows the force update checking dialog on the last activity when the app is in the foreground.
     */
    private fun checkForceUpdate() {
        // Does nothing in the background. When foreground, the dialog work is posted to the main
        // looper because it touches an Activity and must run on the UI thread.
        val singleton = ForegroundSingleton.get()

        if (singleton.isForeground)
            Handler(Looper.getMainLooper()).post(ForceUpdateCheckRunnable)
    }

    /**
     * A single shared instance. It reads lastActivity when it runs, not when it is posted, so the
     * dialog goes to whichever activity is last at that moment.
     */
    internal object ForceUpdateCheckRunnable : Runnable {

        override fun run() {
            val singleton = ForegroundSingleton.get()
            val activity = singleton.lastActivity
            val message = activity.getString(R.string.force_update_checking)
            DialogManager.getInstance().showRefreshDialog(message, activity, true)
        }
    }

    /**
     * Anonymous-style subclass whose superclass signature keeps List<String> for Gson.
     */
    internal class ReferenceNumbersTypeToken : TypeToken<List<String>>()

    companion object {
        @JvmField
        val itineraryUpdateFilter = IntentFilter("ACTION_ITINERARY_UPDATE")
    }

}
