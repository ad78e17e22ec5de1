/*
 * Checks what the weather refresh started by storing a trip leaves behind, running it by hand as
 * an IntentService. It checks for one stored forecast per trip location, an update time no earlier
 * than the run, progress 100 on the trip's weather task, and exactly one WeatherRefreshedEvent
 * caught by the PostedEvents rule.
 */
package galsatia.pgs.com.galsatia.features.weather.service

import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.services.PostedEvents
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeatherServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule
    val posted = PostedEvents()
    /**
     * Read anew on each access, so it counts every event posted up to that point.
     */
    private val events get() = posted.of<WeatherService.WeatherRefreshedEvent>()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun eachLocationsForecastIsFetchedAndStored() {
        val trip = StoredTrip.store()
        // the weather refresh that storing the trip started
        val start = ServiceRun.started(WeatherService::class.java).first()
        // Taken before the run, so the stored update date must be at or after it.
        val before = System.currentTimeMillis()
        Robolectric.buildIntentService(WeatherService::class.java, start).create().handleIntent().destroy()

        val db = DatabaseManager.getInstance(app)
        // The !! make a location without a stored forecast fail the test; the forecasts follow the
        // order findByItinerary gives, checked as Rome then Florence.
        val forecasts = db.locationDao.findByItinerary(trip.id!!).map { db.weatherDao.getLatestForLocation(it.id!!)!!.json }
        assertEquals(2, forecasts.size)
        assertTrue(forecasts[0], forecasts[0].contains("\"Rome\""))
        assertTrue(forecasts[1], forecasts[1].contains("\"Florence\""))
        assertTrue(db.itineraryDao.queryForId(trip.id!!).weatherUpdateDate >= before)
        // The task kept under the trip's id and "weather" must report progress 100 after the run.
        assertEquals(100, DownloadTaskManager.getInstance(app).get(trip.id!!, "weather")!!.getProgress())
        assertEquals(1, events.size)
    }
}
