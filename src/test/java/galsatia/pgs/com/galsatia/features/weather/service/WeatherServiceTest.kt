package galsatia.pgs.com.galsatia.features.weather.service

import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = ArrayList<WeatherService.WeatherRefreshedEvent>()

    @Subscribe
    fun onRefreshed(event: WeatherService.WeatherRefreshedEvent) {
        events.add(event)
    }

    @Before
    fun register() {
        StoredTrip.newProcess()
        EventBus.getDefault().register(this)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    @Test
    fun eachLocationsForecastIsFetchedAndStored() {
        val trip = StoredTrip.store()
        // the weather refresh that storing the trip started
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == WeatherService::class.java.name }
        val before = System.currentTimeMillis()
        Robolectric.buildIntentService(WeatherService::class.java, start).create().handleIntent().destroy()

        val db = DatabaseManager.getInstance(app)
        val forecasts = db.locationDao.findByItinerary(trip.id!!).map { db.weatherDao.getLatestForLocation(it.id!!)!!.json }
        assertEquals(2, forecasts.size)
        assertTrue(forecasts[0], forecasts[0].contains("\"Rome\""))
        assertTrue(forecasts[1], forecasts[1].contains("\"Florence\""))
        assertTrue(db.itineraryDao.queryForId(trip.id!!).weatherUpdateDate >= before)
        assertEquals(100, DownloadTaskManager.getInstance(app).get(trip.id!!, "weather")!!.getProgress())
        assertEquals(1, events.size)
    }
}
