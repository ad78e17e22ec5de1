/*
 * Turns a stored Weather row into a RankedWeatherForecast by parsing the row's JSON with the
 * supplied Gson and copying the city name and rank from the row's location;
 * WeatherRepository.loadForecasts uses it as a map step.
 */
package galsatia.pgs.com.galsatia.itinerary

import com.google.gson.Gson
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.features.weather.forecast.RankedWeatherForecast
import galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast
import galsatia.pgs.com.galsatia.model.Weather

internal class ForecastMapper internal constructor(private val gson: Gson?) : Function<Weather, RankedWeatherForecast> {

    override fun apply(weather: Weather): RankedWeatherForecast {
        return toForecastItem(weather)
    }

    private fun toForecastItem(weather: Weather): RankedWeatherForecast {
        val forecast = gson!!.fromJson(weather.json, WeatherForecast::class.java)
        return RankedWeatherForecast(forecast).apply {
            val location = weather.location
            cityName = location.name
            // The rank comes from the location id, not its position, and a null id throws.
            rank = location.id!!
        }
    }
}
