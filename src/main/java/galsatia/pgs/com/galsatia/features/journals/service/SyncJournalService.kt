/*
 * Runs journal synchronisation for one itinerary per request, chosen by numeric id or, if there is
 * none, by reference string. The companion's start methods build the intent and pass it to
 * ServiceLauncher. onHandleIntent can promote the service to foreground, then subscribes to the
 * JournalSynchronizer observable. When that observable completes or fails, a SyncFinishedEvent is
 * posted on the default EventBus so listeners learn the sync has ended, and failures also produce
 * a string-resource toast. The foreground field set in onHandleIntent is the one onDestroy checks
 * later to remove the notification.
 */
package galsatia.pgs.com.galsatia.features.journals.service

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import com.appex.audley.R
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.itinerary.JournalSynchronizer
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class SyncJournalService : IntentService("SyncJournalService") {

    /**
     * Kept across the queued intents this instance handles, and used as the default when the
     * FOREGROUND_KEY extra is missing, so a true value from an earlier intent carries over.
     */
    private var foreground: Boolean = false
    private val eventBus: EventBus = EventBus.getDefault()

    init {
        // Requests are not redelivered if the process dies in the middle of a sync, so an
        // interrupted sync must be started again by a caller.
        setIntentRedelivery(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same notification id as the startForeground call in onHandleIntent, so that
        // data-refresh notification is cancelled.
        if(foreground) {
            stopForeground(true)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(99200)
        }
    }

    protected override fun onHandleIntent(intent: Intent?) {
        Logger.logInfoWithTag(javaClass, "ON HANDLE INTENT " + System.currentTimeMillis())

        if (intent == null) {
            return
        }

        foreground = intent.getBooleanExtra("FOREGROUND_KEY", foreground)
        if(foreground) {
            startForeground(99200, NotificationHelper.createDataRefreshNotification(applicationContext))
        }

        // -1 marks a missing id. When both extras are present the id wins, and the reference is
        // used only when the id is absent.
        val itineraryId = intent.getIntExtra(itineraryIdKey, -1)
        val itineraryRef = intent.getStringExtra(itineraryRefKey)

        val observable: Observable<List<Journal>>?

        if (itineraryId != -1) {
            Logger.logInfoWithTag(javaClass, "Started sync for $itineraryId")
            observable = JournalSynchronizer.getItineraryJournals(this, itineraryId)

        } else if (!TextUtils.isEmpty(itineraryRef)) {
            Logger.logInfoWithTag(javaClass, "Started sync for $itineraryRef")
            observable = JournalSynchronizer.getJournalsByRefNumber(this, itineraryRef!!)

        } else {
            // With neither key present no sync runs, and no SyncFinishedEvent is posted for this
            // request.
            Logger.logException(Exception("No correct itineraryID or refNumber"))
            observable = null
        }

        if (observable != null) {
            observable.subscribe(object : ErrorLoggingObserver<List<Journal>>() {

                override fun onNext(journalVMs: List<Journal>) {
                    // Results are not used here; completion is reported through the event bus.
                }

                override fun onComplete() {
                    if (itineraryId != -1) {
                        Logger.logInfoWithTag(javaClass, "Completed sync for $itineraryId")

                    } else {
                        Logger.logInfoWithTag(javaClass, "Completed sync for $itineraryRef")
                    }
                    postSyncFinished()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // showError also posts SyncFinishedEvent, so listeners receive the event on
                    // failure as well as on completion.
                    showError(e)
                }
            })
        }
    }

    protected fun showError(e: Throwable) {
        Logger.logException(e)
        var errorText = ""
        if (e.message != null) {
            // This is an exact text match, so any other wording of a disk-full error falls through
            // to the connection check or the generic message.
            if (e.message == WRITE_FAILED_ENOSPC) {
                errorText = getString(R.string.out_of_memory_dialog_msg)
            } else if (NetworkChecker.isConnectionError(e)) {
                errorText = getString(R.string.no_connection)
            } else {
                errorText = getString(R.string.journal_sync_error)
            }

            // The toast is posted to the main looper because this code can run off the main
            // thread, for example on the IntentService worker thread.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    Toast.makeText(this@SyncJournalService, errorText, Toast.LENGTH_SHORT).show()
                }
            })

        }
        // Posted even when the message is null, in which case no toast is shown.
        postSyncFinished()
    }

    protected fun postSyncFinished() {
        eventBus.post(SyncFinishedEvent())
    }

    class SyncFinishedEvent

    companion object SyncJournalCompanion {
        val itineraryIdKey = "ITINERARY_ID"
        val itineraryRefKey = "ITINERARY_REF"
        private val WRITE_FAILED_ENOSPC = "write failed: ENOSPC (No space left on device)"
        fun startSyncById(context: Context, itineraryId: Int, foreground: Boolean = false) {
            val intent = Intent(context, SyncJournalService::class.java)
            intent.putExtra(itineraryIdKey, itineraryId)
            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }

        fun startSyncByRef(context: Context, refNumber: String, foreground: Boolean) {
            val intent = Intent(context, SyncJournalService::class.java)
            intent.putExtra(itineraryRefKey, refNumber)
            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }
    }
}
