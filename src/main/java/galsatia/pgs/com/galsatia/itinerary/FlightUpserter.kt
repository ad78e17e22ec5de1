/*
 * Turns each incoming network flight into a stored flight for one itinerary. It inserts the flight
 * or updates the existing row, matched by flight id, and schedules its reminder. It also decides
 * whether the map image must be downloaded. It serves as the flatMap function in
 * FlightRepository.syncFlights and emits exactly one flight for each input.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Observable
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.model.network.FlightJson
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal class FlightUpserter(val itineraryId: Int, val context: Context): Function<FlightJson, Observable<Flight>> {
    override fun apply(t: FlightJson): Observable<Flight> = mapToFlight(t)


    fun mapToFlight(flight: FlightJson): Observable<Flight> {
        val itinerary = Itinerary()
        itinerary.id = itineraryId
        // Only the id is set on the itinerary given to the Flight constructor.
        val itineraryFlight = Flight(flight, itinerary)

        // Existence is judged only by flight id, so a row with that id is updated whatever
        // itinerary it belonged to.
        val currentFlight = DatabaseManager.getInstance(context).flightDao.queryForId(flight.flightId)

        if (currentFlight == null) {
            // Creating a new flight
            DatabaseManager.getInstance(context).flightDao.create(itineraryFlight)
            Logger.logDebug(FlightRepository::class.java, "Created flight: $flight")

            // The row is created before fetchMap, because fetchMap writes the downloaded file path
            // back into this row with an update.
            if (!itineraryFlight.mapUrl.isNullOrEmpty()) FlightRepository.fetchMap(context, itineraryFlight)
            NotificationScheduler.scheduleFlightReminder(context, itineraryFlight, itineraryId)
            return Observable.just(itineraryFlight)
        }

        // Updating the current flight
        itineraryFlight.mapFilePath = currentFlight.mapFilePath

        DatabaseManager.getInstance(context).flightDao.update(itineraryFlight)
        Logger.logDebug(FlightRepository::class.java, "Updated flight: $flight")
        NotificationScheduler.scheduleFlightReminder(context, itineraryFlight, itineraryId)
        // No URL means no download, and a changed mapLastUpdate always downloads. An unchanged
        // mapLastUpdate downloads only when no file path was stored or the stored flight had no
        // URL. For example, the same timestamp with a stored path and a stored URL gives no
        // download.
        if (itineraryFlight.mapUrl.isNullOrEmpty()) {
        } else if (currentFlight.mapLastUpdate == itineraryFlight.mapLastUpdate) {
            if (currentFlight.mapFilePath.isNullOrEmpty()) {
                FlightRepository.fetchMap(context, itineraryFlight)
            } else if (currentFlight.mapUrl.isNullOrEmpty()) {
                FlightRepository.fetchMap(context, itineraryFlight)
            }
        } else {
            FlightRepository.fetchMap(context, itineraryFlight)
        }

        return Observable.just(itineraryFlight)
    }
}
