/*
 * A Celsius/Fahrenheit switch made of two buttons. It saves the chosen unit in AppSettings and
 * refreshes any list adapters that have been attached to it. The constructor inflates the layout,
 * reads the saved unit to decide which button is enabled, and registers the view as the click
 * listener for both buttons. The button for the current unit stays disabled, so only the other
 * unit can be picked. The adapters are optional and can be set at any time; until they are set, a
 * click changes only the stored setting.
 */
package galsatia.pgs.com.galsatia.features.weather.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.appex.audley.R
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.features.weather.view.adapter.WeatherForecastAdapter
import galsatia.pgs.com.galsatia.features.weather.view.adapter.WeatherPointsListAdapter

class TemperatureSwitchView @JvmOverloads
constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), View.OnClickListener {

    private val celsiusButton: Button
    private val fahrenheitButton: Button
    private var expandableListAdapter: WeatherForecastAdapter? = null
    private var pointsListAdapter: WeatherPointsListAdapter? = null

    init {

        LayoutInflater.from(context).inflate(R.layout.view_weather_temperature_unit_switch, this)

        celsiusButton = findViewById(R.id.celsiusButton)
        fahrenheitButton = findViewById(R.id.fahrenheitButton)

        // This must run after both buttons are assigned, because it writes their enabled state.
        updateUnitButtons(context)

        celsiusButton.setOnClickListener(this)
        fahrenheitButton.setOnClickListener(this)
    }

    fun setWeatherExpandableListAdapter(weatherExpandableListAdapter: WeatherForecastAdapter) {
        this.expandableListAdapter = weatherExpandableListAdapter
    }

    fun setWeatherPointsListAdapter(weatherPointsListAdapter: WeatherPointsListAdapter) {
        this.pointsListAdapter = weatherPointsListAdapter
    }

    // Any stored value other than "C", including an unset one, is treated as Fahrenheit: the
    // Celsius button is enabled and the Fahrenheit button is disabled.
    fun updateUnitButtons(context: Context) {
        val appSettingsStore = AppSettings.getInstance(context)
        val temperatureUnit = appSettingsStore.temperatureUnit
        val isCelsius = temperatureUnit == "C"
        celsiusButton.isEnabled = !isCelsius
        fahrenheitButton.isEnabled = isCelsius

    }

    // Any view other than the Fahrenheit button selects Celsius.
    override fun onClick(view: View) {

        val selectedTempUnit: String

        // Celsius or Fahrenheit?
        if (view.id == R.id.fahrenheitButton) {
            // Display data using Fahrenheit
            fahrenheitButton.isEnabled = false
            celsiusButton.isEnabled = true
            selectedTempUnit = "F"
        } else {
            // Display data using Celsius
            fahrenheitButton.isEnabled = true
            celsiusButton.isEnabled = false
            selectedTempUnit = "C"
        }

        // The unit is saved before the adapters are notified, so a rebind that reads the setting
        // sees the new value.
        val settingsStore = AppSettings.getInstance(view.context)
        settingsStore.temperatureUnit = selectedTempUnit

        // Each adapter is null until its setter has been called, and its refresh is skipped until
        // then.
        if (null != pointsListAdapter) {
            pointsListAdapter!!.notifyDataSetChanged()
        }

        if (null != expandableListAdapter) {
            expandableListAdapter!!.notifyDataSetChanged()
        }

    }
}
