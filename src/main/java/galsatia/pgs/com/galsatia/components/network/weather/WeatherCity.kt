/*
 * Holds the city block of a weather forecast as Gson parses it, with value equality over all six
 * fields. Outside code can read only name and coord. The class and its nested types are
 * Serializable, so a WeatherForecast that contains one can be serialized whole.
 */
package galsatia.pgs.com.galsatia.components.network.weather

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class WeatherCity(
        @SerializedName("id")
        private var id: Int = 0,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("coord")
        var coord: Coord? = null,
        @SerializedName("country")
        private var country: String? = null,
        @SerializedName("population")
        private var population: Int = 0,
        @SerializedName("sys")
        private var sys: CitySys? = null
) : Serializable {

    /**
     * Fields are compared with Kotlin's null-safe ==, so two nulls count as equal. Coord and
     * CitySys do not override equals, so non-null values of those types match only when they are
     * the same instance.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is WeatherCity) return false

        if (id != o.id) return false
        if (name != o.name) return false
        if (coord != o.coord) return false
        if (country != o.country) return false
        if (population != o.population) return false
        return sys == o.sys
    }

    /**
     * Uses the 31-multiplier scheme with null fields counted as 0, so objects that are equal under
     * equals get equal hashes. Example: id 7 with every other field null or zero gives 7·31^5 =
     * 200,404,057.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (coord?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + population
        result = 31 * result + (sys?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DMWCity(id=$id, name=$name, coord=$coord, country=$country, population=$population, sys=$sys)"
    }

    /**
     * Coord is an inner class rather than a nested one, so each Coord holds a reference to an
     * enclosing WeatherCity.
     */
    inner class Coord : Serializable {
        @SerializedName("lon")
        var lon: Float = 0.toFloat()
            private set
        @SerializedName("lat")
        var lat: Float = 0.toFloat()
            private set
    }

    inner class CitySys : Serializable
}
