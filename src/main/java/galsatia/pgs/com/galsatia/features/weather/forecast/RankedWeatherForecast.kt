/*
 * Copies a forecast's city, coordinates and day list into a subclass with an added rank, zero by
 * default.
 */
package galsatia.pgs.com.galsatia.features.weather.forecast

class RankedWeatherForecast(forecast: WeatherForecast) : WeatherForecast() {

    var rank: Int = 0

    init {
        cityName = forecast.cityName
        latitude = forecast.latitude
        longitude = forecast.longitude
        // Assigns the same list reference, so both objects share one day list.
        this.forecasts = forecast.forecasts
    }
}
