/*
 * Keeps an itinerary's stored flights in step with flight alerts from the network, and downloads
 * flight map images to local files. A sync stamps the itinerary's update time and deletes stored
 * flights, with their reminders, that are absent from the alerts. It then passes each incoming
 * flight to FlightUpserter, which creates or updates its row and may call fetchMap. Loading by
 * itinerary or by id wraps the database query in a Single that runs only on subscription.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Okio
import java.io.File
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.model.network.FlightAlertJson
import galsatia.pgs.com.galsatia.features.flights.model.network.FlightJson
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

object FlightRepository {
    fun loadFlights(context: Context, itineraryId: Int) = Single.create(FlightsSubscribe(context, itineraryId))

    /**
     * Deletions run at once on the calling thread, while the upserts run only when the returned
     * Single is subscribed.
     */
    fun syncFlights(context: Context, itineraryId: Int, flightAlertsJsonList: List<FlightAlertJson>?): Single<List<Flight>> {
        // The update time is stamped before any check, so it is set even when the alerts are null
        // or empty.
        DatabaseManager.getInstance(context).itineraryDao.setFlightsUpdateDate(itineraryId, System.currentTimeMillis())

        val itineraryFlights: List<Flight> = DatabaseManager.getInstance(context).flightDao.findByItinerary(itineraryId)

        // A null or empty alert list means the itinerary has no flights, so every reminder is
        // cancelled and every stored flight of the itinerary is removed.
        if (flightAlertsJsonList == null || flightAlertsJsonList.isEmpty()) {
            NotificationScheduler.cancelFlightReminders(context, itineraryId)
            for (oldItineraryFlight in itineraryFlights) {
                DatabaseManager.getInstance(context).flightDao.deleteById(oldItineraryFlight.id)
            }
            return Single.just(ArrayList())
        }

        val flightList = ArrayList<FlightJson>()
        for (flightAlert in flightAlertsJsonList) {
            // Alerts with null or empty flight lists add nothing; for example, two alerts holding
            // 2 and 0 flights give a list of 2.
            if (flightAlert.flights != null && !flightAlert.flights?.isEmpty()!!) {
                flightList.addAll(flightAlert.flights!!)
            }
        }

        // Alerts that all lack flights are handled the same way as having no alerts.
        if (flightList.isEmpty()) {
            NotificationScheduler.cancelFlightReminders(context, itineraryId)
            for (oldItineraryFlight in itineraryFlights) {
                DatabaseManager.getInstance(context).flightDao.deleteById(oldItineraryFlight.id)
            }
            return Single.just(ArrayList())
        }

        //Clear if needed
        val itineraryFlightsToBeDeleted = ArrayList<Flight>()
        // This starts from every stored flight and strikes out each one whose id matches an
        // incoming flight id, so what remains has disappeared from the alerts.
        itineraryFlightsToBeDeleted.addAll(itineraryFlights)
        for (flightJson in flightList) {
            // For example, stored ids 1, 2, 3 and incoming ids 2, 4 leave 1 and 3 to delete, while
            // 4 is created later by the upserter.
            val validFlights = itineraryFlightsToBeDeleted.filter{ flightJson.flightId == it.id }
            for (flight in validFlights) {
                itineraryFlightsToBeDeleted.remove(flight)
            }
        }
        for (flightToBeDeleted in itineraryFlightsToBeDeleted) {
            val flightId = flightToBeDeleted.id
            // The flight's reminder is cancelled before its row is deleted.
            NotificationScheduler.cancelFlightReminder(context, flightId!!, itineraryId)
            DatabaseManager.getInstance(context).flightDao.deleteById(flightToBeDeleted.id)
        }

        // toList gathers the flight emitted by the upserter for each incoming flight into one
        // Single.
        return Observable.fromIterable(flightList).flatMap(FlightUpserter(itineraryId, context)).toList()
    }

    fun loadFlight(context: Context, flightId: Int) = Single.create(FlightByIdSubscribe(context, flightId))

    /**
     * This blocks on the HTTP call through execute, so the caller must be on a background thread.
     * It returns at once when the flight has no map URL.
     */
    internal fun fetchMap(context: Context, flight: Flight) {
        if (flight.mapUrl == null) return
        val flightMapFilePath = FileUtils.getFlightPath(context, flight.id!!)
        val mapFile = File(flightMapFilePath)

        val flightMapFile = FileUtils.getFlightMapFile(context, flight.id!!)
        mapFile.mkdirs()

        // An existing file is reused and overwritten. If a new file cannot be created, the failure
        // is logged and nothing is downloaded.
        if (!flightMapFile.exists()) {
            val created = flightMapFile.createNewFile()
            if (!created) {
                val exception = Exception("Could'nt create map file")
                Logger.logException(exception)
                return
            }
        }
        val availableHttpClient = ApiClient.getInstance(context).httpClient
        val response = availableHttpClient.newCall(Request.Builder().url(flight.mapUrl!!).build()).execute()
        val body: ResponseBody? = response.body()
        // Only a successful response that has a body is written. The flight's stored path is set
        // only after the whole body has been written and the sink closed.
        if (response.isSuccessful && body != null) {
            // write to the file
            val sink = Okio.buffer(Okio.sink(flightMapFile))
            sink.writeAll(body.source())
            sink.close()
            flight.mapFilePath = flightMapFile.absolutePath
            DatabaseManager.getInstance(context).flightDao.update(flight)
        } else {
            // On failure, the flight row keeps whatever map path it already had.
            Logger.logError("response message: ${response.message()}")
            val exception = Exception("Could'nt download map file, response code: ${response.code()}")
            Logger.logException(exception)
        }
    }
}
