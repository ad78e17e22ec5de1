/*
 * Holds one entry of a forecast list: a timestamp, its temperature block, weather conditions and
 * several more response blocks. Gson fills the fields, and outside code can read only dt, main and
 * weather. Among the nested types, only temp and icon are exposed. Equality and hashing cover all
 * eight fields.
 */
package galsatia.pgs.com.galsatia.components.network.weather

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class WeatherItem : Serializable {
    @SerializedName("dt")
    var dt: Long = 0
        private set
    @SerializedName("main")
    var main: Main? = null
        private set
    @SerializedName("weather")
    var weather: ArrayList<WeatherCondition>? = null
        private set
    @SerializedName("clouds")
    private var clouds: Clouds? = null
    @SerializedName("wind")
    private var wind: Wind? = null
    @SerializedName("rain")
    private var rain: Rain? = null
    @SerializedName("sys")
    private var sys: ItemSys? = null
    @SerializedName("dt_txt")
    private var dt_txt: String? = null

    /**
     * Blocks are compared with null-safe ==. The nested classes do not override equals, so
     * non-null blocks match only when they are the same instance.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is WeatherItem) return false

        if (dt != o.dt) return false
        if (main != o.main) return false
        if (weather != o.weather) return false
        if (clouds != o.clouds) return false
        if (wind != o.wind) return false
        if (rain != o.rain) return false
        if (sys != o.sys) return false
        return dt_txt == o.dt_txt
    }

    /**
     * The first step folds the 64-bit dt into an Int the same way Long.hashCode does. Example: dt
     * = 2^32 + 5 gives (2^32 + 5) xor 1 = 2^32 + 4, which truncates to 4.
     */
    override fun hashCode(): Int {
        var result = (dt xor (dt.ushr(32))).toInt()
        result = 31 * result + (main?.hashCode() ?: 0)
        result = 31 * result + (weather?.hashCode() ?: 0)
        result = 31 * result + (clouds?.hashCode() ?: 0)
        result = 31 * result + (wind?.hashCode() ?: 0)
        result = 31 * result + (rain?.hashCode() ?: 0)
        result = 31 * result + (sys?.hashCode() ?: 0)
        result = 31 * result + (dt_txt?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DMWItem(dt=$dt, main=$main, weather=$weather, clouds=$clouds, wind=$wind, rain=$rain, sys=$sys, dt_txt=$dt_txt)"
    }

    /**
     * These are inner classes, so each instance holds a reference to its enclosing WeatherItem.
     */
    inner class Main : Serializable {
        @SerializedName("temp")
        var temp: Float = 0.toFloat()
            private set
    }

    inner class WeatherCondition : Serializable {
        @SerializedName("icon")
        var icon: String? = null
            private set
    }

    inner class Clouds : Serializable
    inner class Wind : Serializable
    inner class Rain : Serializable
    inner class ItemSys : Serializable
}
