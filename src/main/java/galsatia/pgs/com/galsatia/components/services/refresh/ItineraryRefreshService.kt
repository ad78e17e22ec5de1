/*
 * Background worker that refreshes itineraries and inspirations from the server and reports each
 * outcome over EventBus. Each companion start method puts one reference code under its own extra
 * key. onHandleIntent picks the first key present and runs the matching refresh chain. Itinerary
 * refreshes cascade into a refresh of the linked inspiration, which may then show one pending
 * inspiration notification. Every Rx subscription goes into compositeDisposable, which onDestroy
 * disposes while also leaving foreground mode and hiding the refresh dialog.
 */
package galsatia.pgs.com.galsatia.components.services.refresh

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.appex.audley.R
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.components.services.refresh.events.InspirationUpdateEvent
import galsatia.pgs.com.galsatia.components.services.refresh.events.ItineraryRefreshEvent
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.features.notifications.events.dialogs.OverlayNotificationDialogEvent
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.rx.RxOptional
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.itinerary.NotificationLoader
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.utils.LocaleUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager

/**
 * As an IntentService, it handles intents one at a time on a worker thread and stops itself once
 * the queue is empty, which triggers onDestroy.
 */
class ItineraryRefreshService : IntentService("ItineraryRefreshService") {

    init {
        // With redelivery off, an intent being handled when the process is killed is dropped
        // rather than restarted.
        setIntentRedelivery(false)
    }

    /**
     * Injected in onCreate, so it is ready before any onHandleIntent call. refreshInspiration,
     * refreshFirstInspiration and refreshAllInspirations all depend on it.
     */
    @Inject lateinit var inspirationObservables: InspirationManager
    /**
     * Created in onCreate and disposed only in onDestroy. It collects the subscription of every
     * refresh chain, including cascaded inspiration refreshes.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    /**
     * Passed to ItineraryRepository.refreshItinerary, and decides in onDestroy whether the
     * foreground notification is removed.
     */
    private var foreground = false

    override fun onCreate() {
        super.onCreate()

        // Must exist before any observer's onSubscribe adds to it.
        compositeDisposable = CompositeDisposable()

        (application as BaseApp)
            .appScopedComponent
            .inject(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // The default is the current value, so once an intent sets it to true, later intents
        // handled by the same instance without the extra keep it true.
        foreground = intent.getBooleanExtra(FOREGROUND_KEY, foreground)
        if (foreground) {
            // Uses DATA_REFRESH_NOTIFICATION_ID, the same ID onDestroy cancels.
            startForeground(DATA_REFRESH_NOTIFICATION_ID, NotificationHelper.createDataRefreshNotification(applicationContext))
        }

        Logger.logInfoWithTag(ItineraryRefreshService::class.java, "Started itinerary refresh service")

        // Keys are checked in a fixed order and only the first non-empty one is acted on. An
        // intent with none of them does nothing beyond the foreground step and the log line.
        val itineraryReferenceCode = intent.getStringExtra(ITINERARY_REF_NUMBER_KEY)
        if (!itineraryReferenceCode.isNullOrEmpty()) {
            refreshItinerary(itineraryReferenceCode)
            return
        }

        val inspirationReferenceCode = intent.getStringExtra(INSPIRATION_REF_NUMBER_KEY)
        if (!inspirationReferenceCode.isNullOrEmpty()) {
            refreshInspiration(inspirationReferenceCode)
            return
        }

        val refreshAllFirstItineraryReferenceCode = intent.getStringExtra(REFRESH_ALL_FIRST_ITINERARY_REF_NUMBER_KEY)
        if (!refreshAllFirstItineraryReferenceCode.isNullOrEmpty()) {
            refreshItineraryWithInspiration(refreshAllFirstItineraryReferenceCode)
            return
        }

        val refreshAllFirstInspirationReferenceCode = intent.getStringExtra(REFRESH_ALL_FIRST_INSPIRATION_REF_NUMBER_KEY)
        if (!refreshAllFirstInspirationReferenceCode.isNullOrEmpty()) {
            refreshFirstInspiration(refreshAllFirstInspirationReferenceCode)
            return
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposes every refresh subscription still active when the service stops.
        compositeDisposable.dispose()
        // No itinerary (-1): the maps service stops itself only if no download is running.
        OfflineMapsDownloadService.stopDownload(this, -1)
        DialogManager.getInstance().hideRefreshDialog()

        if (foreground) {
            // Passing true removes the notification, and the cancel below also clears it by ID.
            stopForeground(true)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(DATA_REFRESH_NOTIFICATION_ID)
        }
    }

    /**
     * Refreshes one stored itinerary, then refreshes every stored inspiration whether or not that
     * refresh succeeded. If no itinerary has refCode, the Maybe completes empty, toList yields an
     * empty list and refreshAllInspirations still runs.
     */
    private fun refreshItineraryWithInspiration(refCode: String) {
        Maybe.fromCallable<Itinerary> { DatabaseManager.getInstance(this)
            .itineraryDao
            .findByRefNumber(refCode) }.toObservable()
            .flatMap { itinerary ->
                ItineraryRepository.refreshItinerary(this@ItineraryRefreshService, itinerary.refNumber, foreground)
                    .doOnNext {
                        // The success event carries the ref number and id of the refreshed
                        // itinerary. The linked inspiration is refreshed through its own
                        // subscription.
                        val event = ItineraryRefreshEvent(it.refNumber, it.id, true)
                        EventBus.getDefault().post(event)

                        if (itinerary.inspiration != null) {
                            refreshInspiration(itinerary.inspiration.referenceCode)
                        }
                    }
                    .doOnError {
                        // After the failure event is posted, the error is replaced by the stored
                        // itinerary, so toList still completes and onSuccess runs.
                        Logger.logException(it)

                        // Failure events carry the stored itinerary's ref number and id, plus the
                        // API status when the error is a GalsatiaApiException.
                        val event = if (it is GalsatiaApiException) {
                            ItineraryRefreshEvent(itinerary.refNumber, itinerary.id, false, it.status)
                        } else {
                            ItineraryRefreshEvent(itinerary.refNumber, itinerary.id, false)
                        }

                        EventBus.getDefault().post(event)
                    }
                    .onErrorResumeNext { _: Throwable -> Observable.just(itinerary) }
            }
            .toList()
            .subscribe(object : ErrorLoggingSingleObserver<List<Itinerary>>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(t: List<Itinerary>) {
                    refreshAllInspirations()
                }

                // Errors reaching here come from outside the recovered flatMap, such as the
                // database lookup. Inspirations are refreshed on this path too.
                override fun onError(e: Throwable) {
                    super.onError(e)

                    refreshAllInspirations()
                }
            })
    }

    /**
     * Fetches one stored inspiration and posts its outcome. Nothing follows, and onSuccess ignores
     * the collected list. A missing inspiration gives an empty stream and no event.
     */
    private fun refreshFirstInspiration(refCode: String) {
        Maybe.fromCallable<Inspiration> { DatabaseManager.getInstance(this)
            .inspirationDao
            .findByReferenceCode(refCode) }.toObservable()
            .flatMap { inspiration ->
                inspirationObservables.fetchInspiration(this@ItineraryRefreshService, inspiration.referenceCode)
                    .doOnNext {
                        // Success posts true plus whether fetchInspiration returned a value. On
                        // failure both flags are false, and the error is swapped for the stored
                        // inspiration so the list always completes.
                        val event = InspirationUpdateEvent(refCode, true, it.value != null)
                        EventBus.getDefault().post(event)
                    }
                    .doOnError {
                        val event = InspirationUpdateEvent(refCode, false, false)
                        EventBus.getDefault().post(event)
                    }
                    .onErrorResumeNext { _: Throwable -> Observable.just(RxOptional(inspiration)) }
            }
            .toList()
            .subscribe(object : ErrorLoggingSingleObserver<List<RxOptional<Inspiration>>>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(t: List<RxOptional<Inspiration>>) {
                }
            })
    }

    /**
     * Fetches every stored inspiration concurrently through flatMap and posts no events.
     * queryForAll runs on the calling thread as soon as the Observable is built. There is no
     * per-item recovery, so the first failing fetch ends the whole stream and disposes the
     * remaining fetches.
     */
    private fun refreshAllInspirations() {
        Observable.fromIterable(DatabaseManager.getInstance(this)
            .inspirationDao
            .queryForAll())
            .flatMap { inspiration ->
                inspirationObservables.fetchInspiration(this@ItineraryRefreshService, inspiration.referenceCode)
            }
            .subscribe(object : ErrorLoggingObserver<RxOptional<Inspiration>>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(t: RxOptional<Inspiration>) {
                }
            })
    }

    /**
     * Each emitted itinerary posts a success event keyed by refCode and starts a refresh of its
     * linked inspiration.
     */
    private fun refreshItinerary(refCode: String) {
        Logger.logInfoWithTag(ItineraryRefreshService::class.java, "updating Itinerary: $refCode")
        ItineraryRepository.refreshItinerary(this, refCode, foreground)
            .subscribe(object : ErrorLoggingObserver<Itinerary>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(itinerary: Itinerary) {
                    val event = ItineraryRefreshEvent(refCode, itinerary.id, true)
                    EventBus.getDefault().post(event)

                    if (itinerary.inspiration != null) {
                        refreshInspiration(itinerary.inspiration.referenceCode)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)

                    // No stored itinerary is loaded on this path, so failure events carry null for
                    // the id. The API status is added only for GalsatiaApiException.
                    val event = if (e is GalsatiaApiException) {
                        ItineraryRefreshEvent(refCode, null, false, e.status)
                    } else {
                        ItineraryRefreshEvent(refCode, null, false)
                    }

                    EventBus.getDefault().post(event)
                }
            })
    }

    /**
     * Uses refreshInspiration rather than fetchInspiration. Each emission posts an event and then
     * may show one pending notification.
     */
    private fun refreshInspiration(refCode: String) {
        Logger.logInfoWithTag(ItineraryRefreshService::class.java, "updating Inspiration: $refCode")
        inspirationObservables.refreshInspiration(this, refCode)
            .subscribe(object : ErrorLoggingObserver<RxOptional<Inspiration>>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(optionalInspiration: RxOptional<Inspiration>) {
                    // The second argument reflects whether a value came back. The third is true on
                    // this path and false on failure.
                    val event = InspirationUpdateEvent(refCode, optionalInspiration.value != null, true)
                    EventBus.getDefault().post(event)

                    showInspirationNotification(refCode)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)

                    val event = InspirationUpdateEvent(refCode, false, false)
                    EventBus.getDefault().post(event)
                }
            })
    }

    /**
     * Shows at most one unshown notification of the inspiration [refCode]: as an in-app overlay
     * when the app is active, otherwise as a system notification. Returns silently when none is
     * pending.
     */
    fun showInspirationNotification(refCode: String) {
        val db = DatabaseManager.getInstance(this)
        val dao = db.notificationDao
        // Either lookup returning null ends the method with no tracking and no display.
        val inspiration = db.inspirationDao.findByReferenceCode(refCode) ?: return
        // The analytics label built next is the reference code with its region stripped, followed
        // by the notification content in double quotes.
        val notification = dao.findFirstUnshowedForInspiration(inspiration.id) ?: return

        (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_notifications,
                R.string.ga_event_action_notifications_inspiration,
                "${LocaleUtils.stripRegion(refCode)}, \"${notification.content}\"")

        val notificationVm = NotificationLoader.toViewModel(this, notification, null)

        if ((application as BaseApp).isActive) {
            EventBus.getDefault().post(OverlayNotificationDialogEvent(refCode, notificationVm.content))
        } else {
            NotificationHelper.showInspirationNotification(this, notificationVm)
        }

        // Runs after display so the same notification is not picked up again by
        // findFirstUnshowedForInspiration.
        dao.showForInspirationRef(this, refCode)
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    /**
     * Entry points for callers. Each builds an explicit intent with exactly one reference-code
     * extra and passes the foreground flag to ServiceLauncher.startForegroundOrService.
     */
    companion object Launcher {
        private const val FOREGROUND_KEY = "FOREGROUND_KEY"
        private const val ITINERARY_REF_NUMBER_KEY = "ITINERARY_REF_NUMBER_KEY"
        private const val INSPIRATION_REF_NUMBER_KEY = "INSPIRATION_REF_NUMBER_KEY"
        private const val REFRESH_ALL_FIRST_ITINERARY_REF_NUMBER_KEY = "REFRESH_ALL_FIRST_ITINERARY_REF_NUMBER_KEY"
        private const val REFRESH_ALL_FIRST_INSPIRATION_REF_NUMBER_KEY = "REFRESH_ALL_FIRST_INSPIRATION_REF_NUMBER_KEY"
        /**
         * Shared by startForeground in onHandleIntent and the cancel in onDestroy.
         */
        private const val DATA_REFRESH_NOTIFICATION_ID = 99200

        /**
         * foreground defaults to false here and in startRefreshAllFirstItinerary, while the
         * inspiration variants require it.
         */
        fun startItineraryRefresh(context: Context, refNumber: String, foreground: Boolean = false) {
            val intent = Intent(context, ItineraryRefreshService::class.java)
            intent.putExtra(ITINERARY_REF_NUMBER_KEY, refNumber)

            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }

        fun startInspirationRefresh(context: Context, refNumber: String, foreground: Boolean) {
            val intent = Intent(context, ItineraryRefreshService::class.java)
            intent.putExtra(INSPIRATION_REF_NUMBER_KEY, refNumber)

            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }

        /**
         * Handled by refreshItineraryWithInspiration: one itinerary, then all stored inspirations.
         */
        fun startRefreshAllFirstItinerary(context: Context, refNumber: String, foreground: Boolean = false) {
            val intent = Intent(context, ItineraryRefreshService::class.java)
            intent.putExtra(REFRESH_ALL_FIRST_ITINERARY_REF_NUMBER_KEY, refNumber)

            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }

        /**
         * Handled by refreshFirstInspiration, which fetches only the inspiration with this code.
         */
        fun startRefreshAllFirstInspiration(context: Context, refNumber: String, foreground: Boolean) {
            val intent = Intent(context, ItineraryRefreshService::class.java)
            intent.putExtra(REFRESH_ALL_FIRST_INSPIRATION_REF_NUMBER_KEY, refNumber)

            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }
    }
}
