/*
 * Supplies the first stored weather row of each location to the forecast stream built in
 * WeatherRepository.loadForecasts.
 */
package galsatia.pgs.com.galsatia.itinerary

import io.reactivex.Observable
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.model.Weather
import galsatia.pgs.com.galsatia.model.location.Location

internal object WeatherExtractor : Function<Location, Observable<Weather>> {

    override fun apply(location: Location): Observable<Weather> {
        return firstWeather(location)
    }

    // Emits the location's first weather entry, or an error when it has none.
    fun firstWeather(location: Location): Observable<Weather> {
        // The copy into an ArrayList only allows indexing. An error here ends the flatMap stream,
        // so a single location without weather fails the whole list.
        return if (location.weatherList.size > 0) Observable.just(ArrayList(location.weatherList)[0]) else Observable.error(Exception("No weather for location"))
    }

}
