/*
 * Robolectric tests of the weather screens reached from a stored trip's home screen. They cover
 * the location list, a location's forecast with its background image and unit switch, the refresh
 * prompt for an old forecast, and the order of forecasts loaded through WeatherRepository. Each
 * test stores a trip and runs the services that storing started before it opens any screen.
 * forecastOf adds a hook between those steps, so a test can change the stored data before the
 * screens read it.
 */
package galsatia.pgs.com.galsatia.features.weather

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherActivity
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherItemActivity
import galsatia.utils.TemperatureUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import galsatia.pgs.com.galsatia.itinerary.WeatherRepository
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WeatherScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    /** The temperatures the screen shows, in degrees. */
    private fun temperatures(screen: Activity) =
        AppHost.texts(screen).mapNotNull { Regex("(-?\\d+) ?\u00b0").matchEntire(it)?.groupValues?.get(1)?.toInt() }

    /** The trip's forecast of the location in the weather list's [row], after [stored] has changed what the app stored. */
    private fun forecastOf(row: Int, stored: () -> Unit = {}): Activity {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        // Runs after the services have written the data and before the list is opened, so an edit
        // made here is what the screens read.
        stored()
        val list = TripScreens.press(TripScreens.home(trip), R.id.button_weather)
        val rows = list.findViewById<ListView>(R.id.weather_points_list)
        // Clicks the row at that position, passing its child view, the position and the position
        // as id.
        rows.performItemClick(rows.getChildAt(row), row, row.toLong())
        return AppHost.follow(list)
    }

    @Test
    fun theWeatherButtonListsTheTripsLocations() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val screen = TripScreens.press(TripScreens.home(trip), R.id.button_weather)
        assertEquals(WeatherActivity::class.java, screen.javaClass)
        val texts = AppHost.texts(screen)
        // The screen's texts are the failure message, so a missing location shows what was listed.
        assertTrue(texts.toString(), texts.containsAll(listOf("Rome", "Florence")))
    }

    @Test
    fun aLocationOpensItsForecastOnTheTripsBackground() {
        val screen = forecastOf(1)
        assertEquals(WeatherItemActivity::class.java, screen.javaClass)
        assertEquals("Florence", screen.findViewById<TextView>(R.id.headerText).text.toString())
        // Florence's forecast (22 to 25 °C), not Rome's (24 to 27 °C)
        val shown = temperatures(screen)
        // Every value must lie in Florence's 22 to 25, so a Rome-only 26 or 27 fails the check,
        // and an empty list fails too.
        assertTrue(shown.toString(), shown.isNotEmpty() && shown.all { it in 22..25 })
        // the trip's image, which Glide loads on its own threads
        val background = screen.findViewById<ImageView>(R.id.weather_item_background)
        val end = System.currentTimeMillis() + 15000
        // Polls up to 15 seconds, settling between checks, for a drawable to arrive; still null
        // after that fails the test.
        while (background.drawable == null && System.currentTimeMillis() < end) AppHost.settle()
        assertNotNull(background.drawable)
    }

    @Test
    fun aForecastWhoseHoursHavePassedOpensWithNoDays() {
        val screen = forecastOf(0) {
            // Overwrites every stored forecast with one whose only entry has timestamp 1000, long
            // past, so no day is left to show.
            DatabaseManager.getInstance(app).weatherDao.updateRaw("UPDATE Weather SET json = ?",
                """{"cityName":"Rome","forecasts":[{"timestamp":1000,"tempkqa":20}]}""")
        }
        // the divider and the last update row
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount)
    }

    @Test
    fun theUnitSwitchShowsTheForecastInFahrenheit() {
        val screen = forecastOf(0)
        // The Celsius readings are taken before the switch and converted one by one, so the screen
        // must show exactly those values in the same order; a 25 shown before must read 77 after.
        val celsius = temperatures(screen)
        screen.findViewById<TextView>(R.id.fahrenheitButton).performClick()
        AppHost.settle()
        assertEquals(celsius.map { TemperatureUtils.celsiusToFahrenheit(it) }, temperatures(screen))
        // The choice is kept in AppSettings as "F".
        assertEquals("F", AppSettings.getInstance(app).temperatureUnit)
    }

    @Test
    fun aForecastOlderThanFiveDaysAsksForARefreshFirst() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        // Six days back in milliseconds, 518,400,000; the trailing L makes the arithmetic Long.
        DatabaseManager.getInstance(app).itineraryDao.setWeatherUpdateDate(trip.id!!, System.currentTimeMillis() - 6 * 24 * 3600 * 1000L)
        val home = TripScreens.home(trip)
        // press gives back the same home screen, meaning no weather screen started; the refresh
        // dialog shows instead.
        assertSame(home, TripScreens.press(home, R.id.button_weather))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.no_weather_dialog_msg), dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun forecastsComeInTheTripsOrderRankedByLocation() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val locations = ArrayList(trip.locations.reversed())
        // Loading is given the locations reversed, and blockingGet waits for the result.
        val forecasts = WeatherRepository.loadForecasts(RuntimeEnvironment.getApplication(), locations).blockingGet()
        assertEquals(listOf("Rome", "Florence"), forecasts.map { it.cityName })
        // The result is Rome then Florence with ranks 31 and 32 whatever order was passed in.
        assertEquals(listOf(31, 32), forecasts.map { it.rank })
    }
}
