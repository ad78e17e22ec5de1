/*
 * Reads the newest stored weather row for one location id and emits it as a WeatherForecast parsed
 * from JSON. As the body of Single.create, it runs again for each subscription, on the subscribing
 * thread.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal class ForecastOnSubscribe(private val context: Context, private val id: Int) : SingleOnSubscribe<WeatherForecast> {

    override fun subscribe(observer: SingleEmitter<WeatherForecast>) {
        try {
            var response: WeatherForecast? = null
            val weather = DatabaseManager.getInstance(context)
                    .weatherDao
                    .getLatestForLocation(id)
            if (weather != null) {
                val gson = ApiClient.getInstance(context).getNullSerializingGson()
                response = gson.fromJson(weather.json, WeatherForecast::class.java)
            }
            // Both a missing row and JSON that Gson parses to null end here with the same error.
            if (response == null) {
                observer.onError(Exception("Couldn't get weather"))
            } else {
                observer.onSuccess(response)
            }
        } catch (exception: Exception) {
            Logger.logException(exception)
            observer.onError(exception)
        }

    }
}
