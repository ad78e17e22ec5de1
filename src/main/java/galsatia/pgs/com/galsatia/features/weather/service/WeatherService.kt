/*
 * Fetches a weather forecast for each location of one itinerary, one request at a time, and stores
 * each result in the weather table, reporting progress and a running flag through the download
 * task manager. onHandleIntent reads the itinerary id and an optional foreground flag, skips the
 * work when a task for that itinerary is marked running, and otherwise calls refreshWeather.
 * refreshWeather sets the flag and walks the locations. When every location succeeds, it stamps
 * the itinerary's weather update time and posts WeatherRefreshedEvent if that itinerary is the
 * selected one. The itineraryId and foreground fields carry the last intent's values to
 * onTaskRemoved and onDestroy, which clear the flag and the notification.
 */
package galsatia.pgs.com.galsatia.features.weather.service

import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import java.sql.SQLException
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.components.network.retrofit.WeatherRequest
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.components.taskmanager.model.DownloadTask
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast
import galsatia.pgs.com.galsatia.model.Weather
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class WeatherService : IntentService("WeatherService") {

    private lateinit var databaseHelper: DatabaseManager
    private lateinit var weatherRequest: WeatherRequest
    private lateinit var taskManager: DownloadTaskManager
    private lateinit var gson: Gson
    private lateinit var app: BaseApp

    private var itineraryId = 0
    private var foreground = false

    private val eventBus = EventBus.getDefault()

    init {
        // With redelivery off, an intent whose processing is cut short by process death is not
        // delivered again, so an interrupted refresh does not restart by itself.
        setIntentRedelivery(false)
    }

    override fun onCreate() {
        super.onCreate()
        databaseHelper = DatabaseManager.getInstance(this)
        app = application as BaseApp
        gson = ApiClient.getInstance(this).nullSerializingGson
        weatherRequest = ApiClient.getInstance(this).weatherRequest
        taskManager = DownloadTaskManager.getInstance(this)

        Logger.logInfoWithTag(javaClass, "created")
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            Logger.logWarningWithTag(
                    javaClass,
                    "Service intent is null")
            return
        }
        // The field's current value is the default, so an intent without the extra keeps the mode
        // left by an earlier intent handled by this instance.
        foreground = intent.getBooleanExtra("FOREGROUND_KEY", foreground)
        if (foreground) {
            // onDestroy cancels this same notification id, so the two numbers must stay equal.
            startForeground(99200,
                    NotificationHelper.createDataRefreshNotification(applicationContext))
        }
        itineraryId = intent.getIntExtra(EXTRA_ITINERARY_ID, -1)
        // -1 marks a missing extra, and the field keeps it, so onTaskRemoved and onDestroy then
        // clear the flag for id -1.
        if (itineraryId == -1) {
            Logger.logException(Exception("Correct itinerary id was not found"))
            return
        }
        Logger.logInfoWithTag(
                javaClass,
                "WeatherService ItineraryId = " + itineraryId)
        val task: DownloadTask? = taskManager.get(itineraryId, WEATHER_TASK_TYPE)
        // Check if previous task if any is still running
        if (task != null) {
            // A task that exists but is not running is refreshed again, while a running one makes
            // this intent do nothing.
            if (!task.isRunning()) {
                refreshWeather(itineraryId)
            }
        } else {
            refreshWeather(itineraryId)
        }
    }

    private fun refreshWeather(targetItineraryId: Int) {
        // The flag is cleared again on the early return for an empty location list and at the end
        // of the method.
        setTaskRunning(targetItineraryId, true)
        updateProgress(targetItineraryId, 0)
        val itineraryDao = databaseHelper.itineraryDao
        val itinerary = itineraryDao.queryForId(targetItineraryId)
        if (itinerary != null) {
            val locations = databaseHelper.locationDao.findByItinerary(targetItineraryId)
            val size = locations.size
            if (size == 0) {
                // -1 as progress reports that the itinerary has no locations, so nothing is
                // fetched.
                updateProgress(targetItineraryId, -1)
                setTaskRunning(targetItineraryId, false)
                return
            }
            // Integer step per location. With 3 locations it is 33, so progress reports 33, 66 and
            // 99, and 100 comes only after the loop. With 1 location the step is 100, which the
            // check below suppresses until the final update.
            val delta = 100 / size
            val dao = databaseHelper.weatherDao
            var progress = 0
            val indexMax = size - 1
            var failed = false
            for (locationIndex in 0..indexMax) {
                try {
                    // Waits half a second before every request, the first one included.
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                val location = locations[locationIndex]
                try {
                    // A location without coordinates throws at the non-null assertions, and the
                    // catch below treats that like a failed request.
                    val response = weatherRequest.getWeatherForecast(location.latitude!!, location.longitude!!).execute()
                    if (response.isSuccessful && response.body() != null) {
                        val rawWeather = response.body()!!
                        if (DEBUG) {
                            Logger.logInfoWithTag(
                                    javaClass,
                                    "Weather for " + location +
                                    "\n" +
                                    "is " + rawWeather)
                        }
                        val weatherForecast = WeatherForecast()
                        weatherForecast.updateFrom(rawWeather)
                        // The stored JSON is built from the parsed WeatherForecast, not from the
                        // raw response body.
                        val json = gson.toJson(weatherForecast)
                        val weather = Weather(json, location)
                        weather.setItinerary(itinerary)
                        weather.location = location
                        dao.upsertForLocation(weather, location.id!!)
                        progress += delta
                        if (progress < 100) {
                            updateProgress(targetItineraryId, progress)
                        }
                    } else {
                        // An unsuccessful response or an empty body becomes an exception, so it
                        // takes the same failure path as a network error.
                        throw GalsatiaApiException(response.message(), response.code())
                    }
                } catch (e: Exception) {
                    Logger.logErrorWithTag(
                            javaClass,
                            "Failed to load weather for $location")
                    Logger.logException(e)
                    failed = true
                    // Stops at the first failure. Later locations are not requested, and the
                    // update date is not set.
                    break
                }
            }
            if (failed) {
                // Every location already has stored weather
                if (dao.countByItineraryId(targetItineraryId) >= size) {
                    // With fewer stored rows, progress keeps its last value, for example 33 when
                    // the second of three locations fails.
                    updateProgress(targetItineraryId, 100)
                }
            } else {
                val currentTime = System.currentTimeMillis()
                try {
                    // A failure to save the date is only logged, and the run still reports 100 and
                    // may still post the event.
                    itineraryDao.setWeatherUpdateDate(targetItineraryId, currentTime)
                } catch (e: SQLException) {
                    Logger.logErrorWithTag(
                            javaClass, "updating date error")
                    Logger.logException(e)
                }
                updateProgress(targetItineraryId, 100)
                notifyIfSelected(targetItineraryId)
                Logger.logInfoWithTag(
                        javaClass,
                        "Refreshed $currentTime and reset holder")
            }
        } else {
            Logger.logException(Exception("Itinerary does not exist"))
        }
        setTaskRunning(targetItineraryId, false)
    }

    private fun setTaskRunning(itineraryId: Int, running: Boolean) {
        taskManager.setTaskFlag(itineraryId, "weather", running)
        Logger.logInfoWithTag(
                javaClass,
                "[$itineraryId] weather running=$running")
    }

    private fun updateProgress(itineraryId: Int, percents: Int) {
        taskManager.setTaskProgress(itineraryId, "weather", percents)
    }

    private fun notifyIfSelected(itineraryId: Int) {
        // Only when the refreshed itinerary is the selected one is the holder cleared and the
        // event posted.
        if (ItineraryHolder.getInstance(this).itineraryId == itineraryId) {
            ItineraryHolder.getInstance(this).clearIfCurrent(itineraryId)
            eventBus.post(WeatherRefreshedEvent())
        } else {
            Logger.logInfoWithTag(
                    javaClass,
                    "weather refreshed for itinerary that is not currently selected")
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Uses the id from the last handled intent, which is -1 if that intent had none.
        setTaskRunning(itineraryId, false)
        Logger.logInfoWithTag(javaClass, "WeatherService onTaskRemoved")
    }

    override fun onDestroy() {
        super.onDestroy()
        setTaskRunning(itineraryId, false)
        Logger.logInfoWithTag(javaClass, "WeatherService destroyed")
        // Only a run started in foreground mode removes the notification.
        if (foreground) {
            stopForeground(true)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(99200)
        }
    }


    /**
     * Carries no data. Receivers learn only that the selected itinerary's weather was refreshed.
     */
    class WeatherRefreshedEvent

    companion object {
        private val DEBUG = false
        private var EXTRA_ITINERARY_ID = "ITINERARY_ID"
        private var WEATHER_TASK_TYPE = "weather"

        @Suppress("unused")
        fun start(context: Context, itineraryId: Int, foreground: Boolean = false) {
            val intent = Intent(context, WeatherService::class.java)
            intent.putExtra(EXTRA_ITINERARY_ID, itineraryId)
            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }
    }
}
