/*
 * Retrofit interface that looks up a forecast by latitude and longitude, and the fixed query in
 * the path adds JSON mode and metric units to every request.
 */
package galsatia.pgs.com.galsatia.components.network.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

import galsatia.pgs.com.galsatia.components.network.weather.WeatherForecast

interface WeatherRequest {
    @GET("forecast?mode=json&units=metric&APPID=YOUR_APP_ID")
    fun getWeatherForecast(@Query("lat") lat: Double,
                           @Query("lon") lon: Double): Call<WeatherForecast>

    companion object Holder
}
