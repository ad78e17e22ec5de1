/*
 * Shows the weather forecast for one location of the current itinerary. onCreate reads the
 * location id, city name and optional background image from the intent, builds the views, shows
 * the stored forecast, then asks WeatherService for fresh data. Data comes from WeatherRepository
 * (the forecast) and ItineraryHolder (the last-update date) through RxJava on background threads
 * and reaches a WeatherForecastAdapter on the main thread. A WeatherRefreshedEvent on the EventBus
 * reloads the forecast in REFRESH mode, which updates the existing adapter instead of building a
 * new one. Every subscription goes into one CompositeDisposable, which onDestroy disposes together
 * with the EventBus unregistration.
 */
package galsatia.pgs.com.galsatia.features.weather.view.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import galsatia.pgs.com.galsatia.components.base.activity.AbstractItineraryActivity
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.itinerary.WeatherRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast
import galsatia.pgs.com.galsatia.features.weather.service.WeatherService
import galsatia.pgs.com.galsatia.features.weather.view.adapter.WeatherForecastAdapter
import galsatia.pgs.com.galsatia.features.weather.view.custom.TemperatureSwitchView
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.image.BlurBitmapTransformation
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.toolbar.ShareImageHelper

class WeatherItemActivity : AbstractItineraryActivity() {
    private var locationId: Int = 0
    var cityName: String? = null
        private set
    private var backgroundImage: String? = null
    private val eventBus: EventBus? = EventBus.getDefault()
    /**
     * Holds every Rx subscription this screen makes, so all of them are dropped together in
     * onDestroy.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    var adapter: WeatherForecastAdapter? = null
    /**
     * Root view found in initViews and returned from getContentView; null until initViews has run.
     */
    private var decorContentParent: View? = null
    var recyclerView: RecyclerView? = null
        private set
    var temperatureView: TemperatureSwitchView? = null
        private set

    /**
     * Set by loadForecast on success, just before bindItinerary runs; DISPLAY mode reads it with
     * !!.
     */
    var weatherForecast: WeatherForecast? = null

    override fun getContentView(): View? {
        return decorContentParent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.appex.audley.R.layout.activity_weather_item)

        val mIntent = intent
        val extras = mIntent.extras
        // When extras are empty the screen stays blank. Nothing below runs, so there are no
        // subscriptions, no EventBus registration and no forecast.
        if (extras!!.isEmpty) {
            Logger.logException(Exception("Extras was empty"))
            return
        }

        backgroundImage = intent.getStringExtra(EXTRA_BG_IMAGE)
        locationId = extras.getInt(EXTRA_LOCATION_ID)
        cityName = extras.getString(EXTRA_CITY_NAME)

        compositeDisposable = CompositeDisposable()
        // Registration comes before refreshWeather starts the service, so the
        // WeatherRefreshedEvent from that run cannot arrive before this screen listens for it.
        eventBus?.register(this)

        initViews()

        // Shows the stored forecast at once. The refresh after it runs without a toast, so an
        // offline start shows no message.
        loadForecast(DISPLAY)

        refreshWeather(false)

        // A null state means a first launch rather than a recreation after rotation, so the
        // analytics event is sent once per opening.
        if (savedInstanceState == null) {
            sendAnalyticsEvent(com.appex.audley.R.string.ga_event_category_weather, com.appex.audley.R.string.ga_event_action_weather_details_opened, { itinerary -> "${itinerary?.refPrefix}, $cityName" }, locationId.toLong())
        }
    }

    @Subscribe
    fun onWeatherRefreshEvent(event: WeatherService.WeatherRefreshedEvent) {
        Logger.logInfoWithTag(javaClass, "refreshItinerary weather received")
        loadForecast(REFRESH)
    }

    private fun initViews() {
        decorContentParent = findViewById(com.appex.audley.R.id.decor_content_parent)
        temperatureView = findViewById(com.appex.audley.R.id.temperature_view)
        recyclerView = findViewById(com.appex.audley.R.id.recyclerview)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = mLayoutManager

        val imageView = findViewById<ImageView>(com.appex.audley.R.id.weather_item_background)
        // With no background image extra, the itinerary's own background is loaded through
        // itineraryHolder. With an extra, Glide loads it with a blur transformation, which applies
        // only on this branch.
        if (TextUtils.isEmpty(backgroundImage)) {
            val backgroundRequest = itineraryHolder.getBackgroundImage().loadBackground(true)
            backgroundRequest.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ErrorLoggingObserver<RequestBuilder<Drawable>>() {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        override fun onNext(fileDrawableRequestBuilder: RequestBuilder<Drawable>) {
                            if (imageView != null) {
                                fileDrawableRequestBuilder.into(imageView)
                            }
                        }
                    })
        } else if (imageView != null) {
            val options = RequestOptions()
                    .transform(BlurBitmapTransformation())
            Glide.with(this)
                    .load(backgroundImage)
                    .apply(options)
                    .into(imageView)
        }
    }


    private fun loadForecast(mode: Int) {
        // A location id of 0 or a missing city name ends the load here, so no adapter is ever
        // built and later REFRESH events change nothing.
        if (locationId == 0 || cityName == null) return

        val header = findViewById<TextView>(com.appex.audley.R.id.headerText)
        // EventBus's default posting mode runs onWeatherRefreshEvent on the poster's thread, so
        // the header text is set through the UI thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                header!!.text = cityName
            }
        })

        // Reads the stored forecast on the io scheduler and delivers it on the main thread, where
        // the views are touched.
        val db = WeatherRepository.loadForecast(this, locationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        db.subscribe(object : ErrorLoggingSingleObserver<WeatherForecast>() {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onSuccess(forecast: WeatherForecast) {
                weatherForecast = forecast
                // The itinerary is fetched only after the forecast arrives, because binding needs
                // both the forecast and the itinerary's weatherUpdateDate.
                bindItinerary(mode)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        selectItinerary(com.appex.audley.R.string.ga_forecast_activity_name)
        temperatureView?.updateUnitButtons(this)
    }

    fun refreshWeather(showMessage: Boolean) {
        if (NetworkChecker.isConnected(this)) {
            // The service is started with the itinerary id from ItineraryHolder, not this screen's
            // locationId. The screen learns the result only through WeatherRefreshedEvent.
            WeatherService.start(this, ItineraryHolder.getInstance(this).itineraryId)
        } else {
            if (showMessage) {
                Toast.makeText(applicationContext, resources.getString(com.appex.audley.R.string.no_connection), Toast.LENGTH_SHORT).show()
            }
            // Ends the adapter's refresh state when offline. On the first call from onCreate the
            // adapter is still null, so this does nothing.
            adapter?.finishRefresh()
        }
    }

    fun bindItinerary(mode: Int) {
        val weatherObserver = object : ErrorLoggingSingleObserver<Itinerary>() {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onSuccess(itinerary: Itinerary) {
                when (mode) {
                    DISPLAY -> {
                        // Creates the adapter and shares it with the temperature switch, so a unit
                        // change can reach the list. weatherForecast must already be set, as
                        // loadForecast ensures.
                        adapter = WeatherForecastAdapter(this@WeatherItemActivity, weatherForecast!!, null, itinerary.weatherUpdateDate)
                        recyclerView?.adapter = adapter
                        temperatureView?.setWeatherExpandableListAdapter(adapter!!)
                    }
                    REFRESH -> {
                        // Does nothing while adapter is null, for example when a refresh event
                        // arrives before the DISPLAY bind has finished.
                        adapter?.refreshing = false
                        adapter?.lastUpdated = itinerary.weatherUpdateDate
                        adapter?.notifyDataSetChanged()
                    }
                    else -> {
                    }
                }
            }
        }

        ItineraryHolder.getInstance(this)
                .getItinerary()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(weatherObserver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The toolbar's up arrow behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (itemId == com.appex.audley.R.id.action_share) {
            ShareImageHelper.shareNamedScreen(this, getString(com.appex.audley.R.string.forecast))
            // The analytics label joins the itinerary's refPrefix and the city name, and is null
            // when there is no city name.
            sendAnalyticsEvent(com.appex.audley.R.string.ga_event_category_share, com.appex.audley.R.string.ga_event_action_share_weather_location, { itinerary -> if (cityName != null) "${itinerary?.refPrefix}, $cityName" else null })
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(com.appex.audley.R.menu.share, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Not set up when onCreate returned early because of missing extras
        if (::compositeDisposable.isInitialized) {
            eventBus?.unregister(this)
            compositeDisposable.dispose()
        }
    }

    companion object {
        private val EXTRA_LOCATION_ID = "EXTRA_LOCATION_ID"
        private val EXTRA_CITY_NAME = "EXTRA_CITY_NAME"
        private val EXTRA_BG_IMAGE = "EXTRA_BG_IMAGE"

        // Modes for binding the forecast: build the adapter, or update it after a refresh
        private val DISPLAY = 0
        private val REFRESH = 1

        /**
         * Opens the screen with no background extra, so initViews falls back to the itinerary's
         * background image.
         */
        fun start(context: Context, locationId: Int, cityName: String?, flags: Int) {
            val intent = Intent(context, WeatherItemActivity::class.java)
            intent.putExtra(EXTRA_LOCATION_ID, locationId)
            intent.putExtra(EXTRA_CITY_NAME, cityName)
            // flags carries the itinerary id that BaseItineraryActivity requires.
            BaseItineraryActivity.putItineraryId(intent, flags)
            context.startActivity(intent)
        }

        /**
         * Same as start, but the given background image is loaded blurred; a null or empty value
         * falls back to the itinerary background.
         */
        fun startWithBackground(context: Context, locationId: Int, cityName: String?, flags: Int, backgroundImage: String?) {
            val intent = Intent(context, WeatherItemActivity::class.java)
            intent.putExtra(EXTRA_LOCATION_ID, locationId)
            intent.putExtra(EXTRA_CITY_NAME, cityName)
            intent.putExtra(EXTRA_BG_IMAGE, backgroundImage)
            BaseItineraryActivity.putItineraryId(intent, flags)
            context.startActivity(intent)
        }
    }
}
