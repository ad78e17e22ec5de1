/*
 * Holds a city's name, coordinates and day forecasts in a Serializable, Gson-mapped form.
 * updateFrom rebuilds these fields from the network weather response, turning each entry in its
 * list into a DayForecast.
 */
package galsatia.pgs.com.galsatia.features.weather.forecast

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import galsatia.pgs.com.galsatia.components.network.weather.WeatherForecast as WeatherForecastAPI

open class WeatherForecast : Serializable {

    @SerializedName("cityName")
    var cityName: String? = null

    @SerializedName("latitude")
    var latitude: Double = 0.toDouble()

    @SerializedName("longitude")
    var longitude: Double = 0.toDouble()

    @SerializedName("forecasts")
    var forecasts: List<DayForecast>? = null

    fun updateFrom(weatherForecastAPI: WeatherForecastAPI) {
        cityName = weatherForecastAPI.city!!.name
        val coord = weatherForecastAPI.city!!.coord
        // When the response has no coordinates, the previous latitude and longitude are kept.
        if (coord != null) {
            latitude = coord.lat.toDouble()
            longitude = coord.lon.toDouble()
        }

        val forecasts = ArrayList<DayForecast>()
        // Produces one DayForecast per response entry, in response order.
        for (forecast in weatherForecastAPI.list!!) {
            val timestamp = forecast.dt
            val main = forecast.main
            val weatherList = forecast.weather

            val dayForecast = DayForecast()

            if (weatherList != null) {
                // Only the first weather entry's icon is used; with no weather list the icon stays
                // null.
                dayForecast.icon = weatherList[0].icon
            }
            // Math.round on a Float rounds half up to an Int: 21.5 gives 22 and -3.5 gives -3.
            dayForecast.temp = Math.round(main!!.temp)
            dayForecast.timestamp = timestamp
            forecasts.add(dayForecast)
        }
        // Replaced only after the loop completes, so an exception partway leaves the earlier list
        // in place.
        this.forecasts = forecasts
    }
}
