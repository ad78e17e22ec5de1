/*
 * Holds one day's forecast as Gson-mapped fields: timestamp, icon code and whole-number
 * temperature, all defaulting empty or zero.
 */
package galsatia.pgs.com.galsatia.features.weather.forecast

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DayForecast(
        @SerializedName("timestamp")
        var timestamp: Long = 0,

        @SerializedName("icon")
        var icon: String? = null,

        @SerializedName("tempkqa")
        var temp: Int = 0

) : Serializable
