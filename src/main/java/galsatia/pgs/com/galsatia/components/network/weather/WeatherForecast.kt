/*
 * Holds a parsed forecast response: the city, the list of forecast entries, and the response
 * fields cod, message and cnt. Gson fills every field, and outside code can read only city and
 * list. Equality and hashing run over all five fields and delegate to WeatherCity and WeatherItem.
 */
package galsatia.pgs.com.galsatia.components.network.weather

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class WeatherForecast : Serializable {
    @SerializedName("cod")
    private var cod: Int? = null
    @SerializedName("message")
    private var message: Float? = null
    @SerializedName("city")
    var city: WeatherCity? = null
        private set
    @SerializedName("cnt")
    private var cnt: Int? = null
    @SerializedName("list")
    var list: ArrayList<WeatherItem>? = null
        private set

    /**
     * Each if-else pair is a null-aware comparison that returns false when exactly one side is
     * null or the two values differ. list is compared element by element through
     * WeatherItem.equals.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is WeatherForecast) return false

        if (if (cod != null) cod != o.cod else o.cod != null) return false
        if (if (message != null) message != o.message else o.message != null)
            return false
        if (if (city != null) city != o.city else o.city != null) return false
        if (if (cnt != null) cnt != o.cnt else o.cnt != null) return false
        return if (list != null) list == o.list else o.list == null
    }

    /**
     * Null fields count as 0. Example: cod 200 with every other field null gives 200·31^4 =
     * 184,704,200.
     */
    override fun hashCode(): Int {
        var result = if (cod != null) cod!!.hashCode() else 0
        result = 31 * result + if (message != null) message!!.hashCode() else 0
        result = 31 * result + if (city != null) city!!.hashCode() else 0
        result = 31 * result + if (cnt != null) cnt!!.hashCode() else 0
        result = 31 * result + if (list != null) list!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "WeatherForecast(cod=$cod, message=$message, city=$city, cnt=$cnt, list=$list)"
    }
}
