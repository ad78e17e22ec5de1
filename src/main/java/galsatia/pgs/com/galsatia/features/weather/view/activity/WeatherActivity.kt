/*
 * Shows the forecasts passed in by launch in a list. The same list backs both the adapter and the
 * click handler, so a row's position indexes straight into it. The temperature switch is handed
 * the adapter during onCreate, and its unit buttons are refreshed on every resume.
 */
package galsatia.pgs.com.galsatia.features.weather.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.features.weather.forecast.RankedWeatherForecast
import galsatia.pgs.com.galsatia.features.weather.view.adapter.WeatherPointsListAdapter
import galsatia.pgs.com.galsatia.features.weather.view.custom.TemperatureSwitchView

/**
 * Lists the itinerary's weather locations with their current temperature; tapping one opens its
 * forecast in [WeatherItemActivity].
 */
class WeatherActivity : BaseItineraryActivity(), AdapterView.OnItemClickListener {

    /**
     * Filled only in onCreate, from the intent; its order is the adapter's row order.
     */
    private lateinit var forecasts: ArrayList<RankedWeatherForecast>
    private var temperatureView: TemperatureSwitchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather)

        // If the activity is started any way but launch, the extra is missing and this non-null
        // cast throws.
        @Suppress("UNCHECKED_CAST")
        forecasts = intent.getSerializableExtra(EXTRA_FORECASTS) as ArrayList<RankedWeatherForecast>

        // A null offset makes the adapter use the device time zone.
        val adapter = WeatherPointsListAdapter(this, R.layout.item_weather_locations_list_element, forecasts, null)
        val listView = findViewById<ListView>(R.id.weather_points_list)
        listView.adapter = adapter
        listView.onItemClickListener = this

        // The unit switch redraws the list when the temperature unit changes.
        temperatureView = findViewById(R.id.temperature_view)
        temperatureView?.setWeatherPointsListAdapter(adapter)
    }

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.ga_forecast_activity_name)
        // updateUnitButtons runs on every resume, not only once after creation.
        temperatureView?.updateUnitButtons(this)
    }

    /**
     * The rank of a forecast is its location id.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // position comes from the same list the adapter was built on, so no lookup by id is
        // needed.
        val forecast = forecasts[position]
        WeatherItemActivity.start(this, forecast.rank, forecast.cityName, createDialogBuilder())
    }

    companion object {
        private const val EXTRA_FORECASTS = "EXTRA_FORECASTS"

        fun launch(context: Context, itineraryId: Int, forecasts: ArrayList<RankedWeatherForecast>) {
            val intent = Intent(context, WeatherActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            // The list is put as a Serializable, so each forecast in it must serialize for the
            // intent to be written.
            intent.putExtra(EXTRA_FORECASTS, forecasts)
            context.startActivity(intent)
        }
    }
}
