package galsatia.pgs.com.galsatia.features.weather

import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import galsatia.pgs.com.galsatia.itinerary.WeatherRepository
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherScreensTest {
    @Test
    fun theWeatherButtonListsTheTripsLocations() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val screen = TripScreens.press(TripScreens.home(trip), R.id.button_weather)
        assertEquals(WeatherActivity::class.java, screen.javaClass)
        val texts = AppHost.texts(screen)
        assertTrue(texts.toString(), texts.containsAll(listOf("Rome", "Florence")))
    }

    @Test
    fun forecastsComeInTheTripsOrderRankedByLocation() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val locations = ArrayList(trip.locations.reversed())
        val forecasts = WeatherRepository.loadForecasts(RuntimeEnvironment.getApplication(), locations).blockingGet()
        assertEquals(listOf("Rome", "Florence"), forecasts.map { it.cityName })
        assertEquals(listOf(31, 32), forecasts.map { it.rank })
    }
}
