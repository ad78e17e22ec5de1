/*
 * Carries the display values of one itinerary day. The text fields are fixed at construction from
 * the Itinerary and Brief. A forecast and three assets are filled in later through the setters,
 * and their private setters make those the only way to change them. hasAccommodation and
 * hasDetails combine a URL with its asset, and the alias properties forward to the same fields, so
 * each value is stored once.
 */
package galsatia.pgs.com.galsatia.features.sbi.model

import android.content.Context
import com.appex.audley.R
import java.io.Serializable
import java.util.TimeZone
import galsatia.pgs.com.galsatia.components.network.weather.WeatherForecast
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.assets.Brief
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.utils.TimeMath

/**
 * One day of the itinerary in brief, built from its [Brief]. Serializable, because fragments
 * receive it through their argument Bundle. The documents, day image and weather are attached
 * afterwards by BriefManager, only once they are stored locally.
 *
 * @param currentTime start of the itinerary in epoch seconds; day 1 falls on that date.
 */
class SbiDayViewModel(context: Context, itinerary: Itinerary, brief: Brief, currentTime: Long) : Serializable {

    /**
     * Throws NullPointerException at construction when the itinerary has no id.
     */
    val itineraryId: Int = itinerary.id!!
    /**
     * May be null; title passes it to the format string as it is.
     */
    val dayNumber: Int? = brief.day

    /** "Day N" label. */
    val title: String = context.getString(R.string.sbi_day_title, brief.day)
    val subtitle: String? = brief.headline
    /** Calendar date of the day, e.g. "Mon. 2nd March 2020", in the itinerary's time zone. */
    val date: String = TimeMath.getDayForSbi(brief.day, currentTime, itinerary.timeZone ?: TimeZone.getDefault().id)
    val shortInfo: String? = brief.shortInformation

    /** Where the traveller stays that day; its documents are the accommodation documents. */
    val location: Location? = brief.location
    /**
     * Null when the brief has no location or the location has no web page.
     */
    val accommodationUrl: String? = brief.location?.webpageUrl
    val detailsUrl: String? = brief.webpageUrl

    /**
     * Stays null until setWeatherForecast. Since the class is Serializable, WeatherForecast and
     * Asset values held here must be serializable too, or writing the instance to a Bundle fails.
     */
    var weather: WeatherForecast? = null
        private set
    var accommodationAsset: Asset? = null
        private set
    var detailsAsset: Asset? = null
        private set
    var dailyImageAsset: Asset? = null
        private set

    // Other spellings the list, pager and journal screens use for the same values.
    val itemId: Int? get() = dayNumber
    val dateText: String get() = date
    val dateLabel: String get() = date
    val dayText: String get() = title
    val dayTitle: String get() = title
    val accommodationName: String? get() = accommodationUrl
    val detailsName: String? get() = detailsUrl
    val asset: Asset? get() = dailyImageAsset
    /**
     * Property form of hasAccommodation(), computed on every read so it reflects assets set later.
     */
    val hasAccommodation: Boolean get() = hasAccommodation()
    val hasDetails: Boolean get() = hasDetails()

    /** A web page or a downloaded document, the page being preferred when opened. */
    fun hasAccommodation(): Boolean = !accommodationUrl.isNullOrEmpty() || accommodationAsset != null

    /**
     * True with a non-empty details URL or a details asset; an empty URL string counts as absent.
     */
    fun hasDetails(): Boolean = !detailsUrl.isNullOrEmpty() || detailsAsset != null

    fun setWeatherForecast(weatherForecast: WeatherForecast?) {
        weather = weatherForecast
    }

    /**
     * Replaces any asset set before. Passing null clears it, so hasAccommodation turns false again
     * when there is no URL.
     */
    fun setLocationDocs(asset: Asset?) {
        accommodationAsset = asset
    }

    fun setDetailsDoc(asset: Asset?) {
        detailsAsset = asset
    }

    /**
     * Read back through both dailyImageAsset and asset.
     */
    fun setDailyImage(asset: Asset?) {
        dailyImageAsset = asset
    }
}
