/*
 * Runs one flight refresh per intent on the IntentService worker thread. The chain loads the
 * itinerary, requests its flight alerts by reference number, rejects unsuccessful or empty
 * responses, and hands the alerts to FlightRepository.syncFlights. Success or failure then becomes
 * a FlightsRefreshCompleteEvent posted on the EventBus. Subscriptions are collected in a
 * CompositeDisposable that onDestroy disposes. onDestroy also leaves the foreground if the last
 * intent asked for it.
 */
package galsatia.pgs.com.galsatia.features.flights.services

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.refresh.FlightsRefreshCompleteEvent
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.itinerary.FlightRepository
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Fetches the flight alerts of one itinerary (GET flight_alerts/{ref}), stores them through
 * [FlightRepository.syncFlights] and posts a [FlightsRefreshCompleteEvent] with the outcome.
 */
class FlightsRefreshService : IntentService("FlightsRefreshService") {

    init {
        // A request killed along with the process is not redelivered; the refresh simply doesn't
        // happen.
        setIntentRedelivery(false)
    }

    private lateinit var compositeDisposable: CompositeDisposable

    private var foreground = false

    override fun onCreate() {
        super.onCreate()

        compositeDisposable = CompositeDisposable()
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // The previous value is the default, so once one intent sets foreground, later intents
        // without the extra keep it.
        foreground = intent.getBooleanExtra(FOREGROUND_KEY, foreground)
        if (foreground) {
            startForeground(FLIGHTS_REFRESH_NOTIFICATION_ID, NotificationHelper.createDataRefreshNotification(applicationContext))
        }

        val itineraryId = intent.getIntExtra(ITINERARY_ID_KEY, -1)
        // -1 is the value used when the extra is missing, so such an intent is logged and dropped
        // without posting any event.
        if (itineraryId == -1) {
            Logger.logException(Exception("No itinerary id passed to flights refresh"))
            return
        }

        Logger.logInfoWithTag(FlightsRefreshService::class.java, "Refreshing flights of itinerary: $itineraryId")
        refreshFlights(itineraryId)
    }

    private fun refreshFlights(itineraryId: Int) {
        ItineraryRepository.getItinerary(this, itineraryId)
            .flatMap { itinerary -> ApiClient.getInstance(this).apiRequest.getFlights(itinerary.refNumber) }
            .flatMap { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // Throwing inside flatMap turns a non-2xx response or an empty body into
                    // onError, which posts a failed event.
                    throw GalsatiaApiException(response.message(), response.code())
                }
                // The alert list is passed as parsed and may be null when the key is missing.
                FlightRepository.syncFlights(this, itineraryId, body.flightAlerts)
            }
            .subscribe(object : ErrorLoggingSingleObserver<List<Flight>>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(flights: List<Flight>) {
                    // An empty flight list still counts as success.
                    EventBus.getDefault().post(FlightsRefreshCompleteEvent(itineraryId, true))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)

                    EventBus.getDefault().post(FlightsRefreshCompleteEvent(itineraryId, false))
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposes any subscription still held when the service stops.
        compositeDisposable.dispose()

        if (foreground) {
            stopForeground(true)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancelled by id as well, after stopForeground(true) has already removed the
            // notification.
            notificationManager.cancel(FLIGHTS_REFRESH_NOTIFICATION_ID)
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        private const val FOREGROUND_KEY = "FOREGROUND_KEY"
        private const val ITINERARY_ID_KEY = "ITINERARY_ID_KEY"
        private const val FLIGHTS_REFRESH_NOTIFICATION_ID = 99210

        fun startRefresh(context: Context, itineraryId: Int, foreground: Boolean) {
            val intent = Intent(context, FlightsRefreshService::class.java)
            intent.putExtra(ITINERARY_ID_KEY, itineraryId)

            // The foreground choice goes to ServiceLauncher along with the intent, which carries
            // only the itinerary id.
            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }
    }
}
