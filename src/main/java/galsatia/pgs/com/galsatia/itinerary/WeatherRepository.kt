/*
 * Loads forecasts from stored weather, either for many locations at once or for one location by
 * id.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Collections
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.features.weather.forecast.RankedWeatherForecast
import galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast
import galsatia.pgs.com.galsatia.model.location.Location

object WeatherRepository {

    fun loadForecasts(context: Context, locations: List<Location>): Single<List<RankedWeatherForecast>> {
        val apiClient = ApiClient.getInstance(context)
        val gson = apiClient.nullSerializingGson
        // Sorts the caller's list in place, so the list must be mutable. Every inner Observable
        // emits synchronously, so the result list keeps this position order.
        Collections.sort(locations, LocationPositionComparator)

        return Observable.fromIterable(locations)
                .flatMap(WeatherExtractor)
                .map(ForecastMapper(gson))
                .toList()
    }

    fun loadForecast(context: Context, id: Int): Single<WeatherForecast> {
        // Nothing is read until the Single is subscribed.
        return Single.create(ForecastOnSubscribe(context, id));
    }

}
