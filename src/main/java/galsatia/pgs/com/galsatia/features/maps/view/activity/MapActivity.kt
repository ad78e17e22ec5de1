/*
 * Shows locations and points of interest on a Mapbox map. onCreate binds the views and requests
 * the map asynchronously; once the map is ready, loadData zips the location and POI loads, and
 * showData adds a marker for each location with coordinates, builds one PoiIcon per icon label,
 * sets up the selection UI and moves the camera. POI markers exist only while their label is
 * toggled on, and showPois keeps them in step with the map. A marker tap opens an overlay whose
 * details button goes through openDetails. Every map call first checks mapboxMap, which stays null
 * until the map is ready.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.appex.audley.R
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.constants.Style
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.maps.poi.PoiIcon
import galsatia.pgs.com.galsatia.features.maps.poi.PoiWithAsset
import galsatia.pgs.com.galsatia.features.maps.view.activity.image.ImageActivity
import galsatia.pgs.com.galsatia.features.maps.view.custom.MapMarker
import galsatia.pgs.com.galsatia.features.maps.view.custom.ScaleOverlay
import galsatia.pgs.com.galsatia.features.maps.view.poi.PoiIconAdapter
import galsatia.pgs.com.galsatia.features.maps.view.poi.PoiListAdapter
import galsatia.pgs.com.galsatia.features.maps.view.spacing.SpacingDecoration
import galsatia.pgs.com.galsatia.features.pdf.view.activity.MainPdfActivity
import galsatia.pgs.com.galsatia.itinerary.LocationSyncer
import galsatia.pgs.com.galsatia.itinerary.PoiSync
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler

/**
 * Map of an itinerary's locations and points of interest. POIs are shown per icon type, chosen in
 * the bottom bar (default style) or in the icon drawer (custom style); a tapped marker shows an
 * overlay that leads to its details.
 */
class MapActivity : BaseItineraryActivity(), PoiListAdapter.PoiListListener, PoiIconAdapter.Listener {

    /**
     * Result of the two loads, built by LocationPoiCombiner in Single.zip.
     */
    class LocationsWithPois(val locations: List<Location>, val pois: List<PoiWithAsset>)

    private lateinit var mapView: MapView
    private lateinit var scaleOverlay: ScaleOverlay
    private lateinit var overlayView: View
    private lateinit var overlayTitle: TextView
    private lateinit var overlayDescription: TextView
    private lateinit var overlayDetailsButton: View
    private lateinit var rightArrow: ImageView
    private lateinit var drawerLayout: DrawerLayout

    private var mapboxMap: MapboxMap? = null
    private var poiListAdapter: PoiListAdapter? = null
    private var poiIconAdapter: PoiIconAdapter? = null

    /**
     * Every marker on the map, locations and POIs alike, pairing the Mapbox Marker with its data;
     * the click listener, the labels toggle and showPois all search it.
     */
    private val markers = ArrayList<MapMarker>()
    /**
     * All loaded POIs, whether or not their markers are shown.
     */
    private var pois: List<PoiWithAsset> = ArrayList()
    private var poiIcons = ArrayList<PoiIcon>()
    private var selectedMarker: MapMarker? = null
    /**
     * Kept so that POI markers added later open their info windows too.
     */
    private var labelsShown = false

    /**
     * Kept until showData, because the selection can only be restored once the icons exist, which
     * is after the data loads.
     */
    private var restoredState: Bundle? = null
    /**
     * Runs the overlay and arrow-hiding posts; its pending messages are dropped in onDestroy.
     */
    private val handler = Handler()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        restoredState = savedInstanceState

        mapView = findViewById(R.id.map_view)
        scaleOverlay = findViewById(R.id.scale_overlay)
        overlayView = findViewById(R.id.maps_overlay)
        overlayTitle = findViewById(R.id.maps_overlay_title)
        overlayDescription = findViewById(R.id.maps_overlay_description)
        overlayDetailsButton = findViewById(R.id.maps_overlay_details)
        rightArrow = findViewById(R.id.maps_poi_right_arrow)
        drawerLayout = findViewById(R.id.maps_drawer_layout)

        // Touches on the overlay must not reach the map beneath it.
        overlayView.setOnTouchListener(TouchConsumer)
        overlayDetailsButton.setOnClickListener { selectedMarker?.let { openDetails(it) } }

        // MapView must receive every lifecycle call; here it gets the bundle it wrote in
        // onSaveInstanceState.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map ->
            mapboxMap = map
            map.setStyleUrl(MAP_STYLE)
            // Several info windows may be open at once, which the labels toggle needs in order to
            // label every marker.
            map.isAllowConcurrentMultipleOpenInfoWindows = true
            scaleOverlay.setMapboxMap(map)
            // The scale depends on the zoom, so it is redrawn on every camera move.
            map.addOnCameraMoveListener { scaleOverlay.invalidate() }
            map.addOnMapClickListener { overlayView.visibility = View.GONE }
            // Markers missing from the list are ignored. Returning true in every case stops
            // Mapbox's default marker handling, such as opening the info window.
            map.setOnMarkerClickListener { marker ->
                markers.firstOrNull { it.marker == marker }?.let { mapMarker ->
                    sendAnalyticsEvent(R.string.ga_event_category_maps, R.string.ga_event_action_maps_marker_clicked,
                            ItineraryLabelFunction(mapMarker))
                    handler.post(OverlayRunnable(mapMarker, this))
                }
                true
            }
            // Data loads only after the map is ready, so showData finds mapboxMap set.
            loadData()
        }

        if (savedInstanceState == null) {
            // Sent only on a fresh start, not after recreation.
            sendAnalyticsEvent(R.string.ga_event_category_maps, R.string.ga_event_action_maps_opened, ItineraryDateFunction)
        }
    }

    private fun loadData() {
        // zip emits only when both loads succeed, and onSuccess is the only path to showData; if
        // either load fails, nothing is shown.
        Single.zip(LocationSyncer.loadLocations(this, createDialogBuilder()),
                PoiSync.loadMapPois(this, createDialogBuilder()),
                LocationPoiCombiner)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<LocationsWithPois>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(locationsWithPois: LocationsWithPois) {
                        showData(locationsWithPois)
                    }
                })
    }

    private fun showData(locationsWithPois: LocationsWithPois) {
        val map = mapboxMap ?: return

        for (location in locationsWithPois.locations) {
            // Locations without both coordinates get no marker, and moveCamera also leaves them
            // out.
            if (location.latitude == null || location.longitude == null) continue
            val marker = map.addMarker(MarkerOptions()
                    .position(LatLng(location.latitude!!, location.longitude!!))
                    .title(location.name))
            markers.add(MapMarker(marker, location))
        }

        // One icon per POI type; its image comes from the unpacked icon zip, named by icon id.
        pois = locationsWithPois.pois
        // Labels are compared exactly, and the first POI of each label supplies the icon id; for
        // example, POIs labelled A, A, B and null give two icons, A and B.
        poiIcons = ArrayList(pois.filter { it.poi.iconLabel != null }
                .distinctBy { it.poi.iconLabel }
                .map { PoiIcon(it.poi.iconId, it.poi.iconLabel, FileUtils.getPoiIconPath(this, "${it.poi.iconId}")) })

        // Runs after pois and poiIcons are set, because the adapters are built from poiIcons and
        // showPois reads pois.
        setUpPoiSelection()
        moveCamera(locationsWithPois.locations)
    }

    private fun setUpPoiSelection() {
        val state = restoredState
        val selectedPoiIds = state?.getIntegerArrayList(SELECTED_POI_IDS_KEY) ?: ArrayList()

        // LoginViewStyler picks the UI: when isAudley() is false, the icon drawer replaces the
        // bottom bar; otherwise the drawer is locked closed and the horizontal bar is used.
        if (!LoginViewStyler.isAudley()) {
            findViewById<View>(R.id.maps_poi_bar).visibility = View.GONE
            val drawerButton = findViewById<View>(R.id.maps_poi_drawer_button)
            drawerButton.visibility = View.VISIBLE
            drawerButton.setOnClickListener { drawerLayout.openDrawer(GravityCompat.END) }

            val adapter = PoiIconAdapter(this, poiIcons, this)
            val listView = findViewById<ListView>(R.id.maps_poi_icons_list)
            listView.adapter = adapter
            // The same adapter is the list's item listener and the click listener of the all and
            // clear buttons.
            listView.onItemClickListener = adapter
            findViewById<View>(R.id.all_button).setOnClickListener(adapter)
            findViewById<View>(R.id.clear_button).setOnClickListener(adapter)
            poiIconAdapter = adapter
            adapter.selectPois(selectedPoiIds)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            val adapter = PoiListAdapter(this, poiIcons, true, this)
            val recyclerView = findViewById<RecyclerView>(R.id.maps_poi_list)
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.addItemDecoration(SpacingDecoration())
            recyclerView.adapter = adapter
            poiListAdapter = adapter

            // The arrow hints that the bar scrolls, and fades out after a while.
            rightArrow.visibility = View.VISIBLE
            // The delay is a resource integer, read in milliseconds.
            handler.postDelayed(HideArrowRunnable(rightArrow), resources.getInteger(R.integer.arrow_hiding_delay_length).toLong())

            adapter.selectPois(this, selectedPoiIds)
            // Satellite and labels are restored only in bar mode, because only poiListAdapter
            // writes those keys in onSaveInstanceState.
            if (state?.getBoolean(SATELLITE_KEY) == true) adapter.selectSatellite()
            if (state?.getBoolean(LABELS_KEY) == true) adapter.selectLabels()
        }
    }

    /**
     * Centres on the day's location when the map was opened for one; otherwise shows all
     * locations.
     */
    private fun moveCamera(locations: List<Location>) {
        val map = mapboxMap ?: return
        val points = locations.filter { it.latitude != null && it.longitude != null }
                .map { LatLng(it.latitude!!, it.longitude!!) }
        // With no located point the camera stays where it is.
        if (points.isEmpty()) return

        // The value is -1 when open was called without a dayId; a matching location without
        // coordinates is passed over.
        val dayId = intent.getIntExtra(EXTRA_DAY_ID, -1)
        val dayLocation = locations.firstOrNull { it.id == dayId && it.latitude != null && it.longitude != null }
        if (dayLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(dayLocation.latitude!!, dayLocation.longitude!!), DAY_ZOOM))
        } else if (points.size == 1) {
            // A single point gets the fixed zoom, since bounds around one point have no extent.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], DAY_ZOOM))
        } else {
            val bounds = LatLngBounds.Builder().includes(points).build()
            // Two or more points are all fitted into view, padded on each side by the bottom bar's
            // height in pixels.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, resources.getDimensionPixelSize(R.dimen.maps_poi_bottom_bar_height)))
        }
    }

    /**
     * Adds or removes the markers of every POI with the given icon label.
     */
    private fun showPois(label: String, isVisible: Boolean) {
        val map = mapboxMap ?: return
        if (isVisible) {
            for (poiWithAsset in pois) {
                val poi = poiWithAsset.poi
                if (poi.iconLabel != label || poi.latitude == null || poi.longitude == null) continue
                // A POI already on the map is skipped, so turning a label on twice, for example
                // with all after a single toggle, adds no duplicates.
                if (markers.any { it.poiId == poi.id }) continue

                val options = MarkerOptions()
                        .position(LatLng(poi.latitude, poi.longitude))
                        .title(poi.infoLabel)
                val iconPath = FileUtils.getPoiIconPath(this, "${poi.iconId}")
                // Without a downloaded icon file, the marker keeps Mapbox's default icon.
                if (File(iconPath).exists()) {
                    options.icon(IconFactory.getInstance(this).fromPath(iconPath))
                }
                val mapMarker = MapMarker(map.addMarker(options), poi, poiWithAsset.asset)
                markers.add(mapMarker)
                // When labels are on, the new marker's info window opens at once.
                if (labelsShown) map.selectMarker(mapMarker.marker)
            }
        } else {
            // Only POI markers with this label are removed; location markers are never removed
            // here.
            val hidden = markers.filter { it.type == MapMarker.MarkerType.POI_TYPE && it.poiIconLabel == label }
            for (mapMarker in hidden) {
                map.removeMarker(mapMarker.marker)
                // The overlay is hidden if it belonged to a removed marker.
                if (selectedMarker == mapMarker) overlayView.visibility = View.GONE
            }
            markers.removeAll(hidden)
        }
    }

    /**
     * Two overloads with swapped parameters, one for each listener interface; both call showPois.
     */
    override fun onPoiToggled(isVisible: Boolean, poiLabel: String) = showPois(poiLabel, isVisible)

    override fun onPoiToggled(label: String, isVisible: Boolean) = showPois(label, isVisible)

    override fun onAllSelected() {
        // Each label is shown in turn; showPois skips POIs that are already on the map.
        poiIcons.forEach { showPois(it.label, true) }
    }

    override fun onAllCleared() {
        poiIcons.forEach { showPois(it.label, false) }
    }

    override fun onSatelliteToggled(isVisible: Boolean) {
        // Satellite switches to the satellite-streets style; turning it off returns to MAP_STYLE.
        mapboxMap?.setStyleUrl(if (isVisible) Style.SATELLITE_STREETS else MAP_STYLE)
    }

    /**
     * Labels are the markers' info windows, showing their titles.
     */
    override fun onLabelsToggled(isVisible: Boolean) {
        // The flag is set before the map check, so markers added later follow it even if the map
        // is not ready yet.
        labelsShown = isVisible
        val map = mapboxMap ?: return
        if (isVisible) {
            markers.forEach { map.selectMarker(it.marker) }
        } else {
            map.deselectMarkers()
        }
    }

    fun showOverlay(marker: MapMarker) {
        selectedMarker = marker
        overlayTitle.text = marker.title
        // The description falls back to the web URL, then to an empty string.
        overlayDescription.text = marker.longDescription ?: marker.webUrl ?: ""
        overlayDetailsButton.visibility =
                if (marker.type == MapMarker.MarkerType.POI_TYPE || marker.webUrl != null || pdfAsset(marker) != null) View.VISIBLE else View.GONE
        overlayView.visibility = View.VISIBLE
        mapboxMap?.animateCamera(CameraUpdateFactory.newLatLng(marker.marker.position))
    }

    /**
     * The marker's PDF (a POI's file or a location's pdfUrl) once it is downloaded, else null.
     */
    private fun pdfAsset(marker: MapMarker): Asset? = marker.assetId?.takeIf { marker.fileUrl != null }
            ?.let { DatabaseManager.getInstance(this).assetDao.queryForId(it) }
            ?.takeIf { (it.type == "POI_DOCS" || it.type == "LOCATION_DOCS") && !it.localPath.isNullOrEmpty() }

    /**
     * A downloaded PDF opens in the viewer; otherwise a POI without a web page opens its
     * description and image, and anything with a web page opens the page.
     */
    private fun openDetails(marker: MapMarker) {
        // The order is fixed: a PDF comes first, then the POI image screen when
        // MissingAssetPredicate accepts the POI, then the web page; with none of these the tap
        // does nothing.
        val poiWithAsset = pois.firstOrNull { it.poi.id == marker.poiId }
        val pdf = pdfAsset(marker)
        if (pdf != null) {
            MainPdfActivity.launch(this, marker.title, pdf.fileName, pdf.localPath)
        } else if (marker.type == MapMarker.MarkerType.POI_TYPE && poiWithAsset != null && MissingAssetPredicate.test(poiWithAsset)) {
            sendAnalyticsEvent(R.string.ga_event_category_maps, R.string.ga_event_action_maps_poi_details_opened,
                    ItineraryRouteFunction(marker))
            // The image is passed only for a POI_IMAGE asset; otherwise ImageActivity gets a null
            // path.
            val imagePath = poiWithAsset.asset?.takeIf { it.type == "POI_IMAGE" }?.localPath
            ImageActivity.launch(this, marker.title, marker.longDescription, imagePath)
        } else {
            marker.webUrl?.let {
                sendAnalyticsEvent(R.string.ga_event_category_maps, R.string.ga_event_action_maps_link_opened,
                        ItineraryLocationFunction(marker))
                WebViewActivity.launch(this, it, marker.title)
            }
        }
    }

    /**
     * This and the following lifecycle overrides pass each call on to mapView, as Mapbox's MapView
     * requires.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        trackScreen(R.string.ga_maps_activity_name)
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Only the adapter made in setUpPoiSelection is non-null, so only one of the two blocks writes
     * the POI ids; before the data loads neither exists and no selection is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
        poiListAdapter?.let {
            outState.putIntegerArrayList(SELECTED_POI_IDS_KEY, it.getSelectedPoiIds())
            outState.putBoolean(SATELLITE_KEY, it.isSatelliteOn())
            outState.putBoolean(LABELS_KEY, it.isLabelsShown())
        }
        poiIconAdapter?.let { outState.putIntegerArrayList(SELECTED_POI_IDS_KEY, it.getSelectedPoiIds()) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending overlay and arrow posts are dropped and the load is disposed, so no callback
        // reaches the destroyed views; mapView is destroyed last.
        handler.removeCallbacksAndMessages(null)
        disposables.dispose()
        mapView.onDestroy()
    }

    companion object itineraryRoute {
        private const val EXTRA_DAY_ID = "EXTRA_DAY_ID"
        private const val SELECTED_POI_IDS_KEY = "SELECTED_POI_IDS_KEY"
        private const val SATELLITE_KEY = "SATELLITE_KEY"
        private const val LABELS_KEY = "LABELS_KEY"

        /**
         * The style the offline regions are downloaded with, so the map also works offline.
         */
        private const val MAP_STYLE = "mapbox://styles/mapbox/outdoors-v10"
        /**
         * Zoom used both for a day's location and for a single point.
         */
        private const val DAY_ZOOM = 11.0

        /**
         * @param daysFromStart the itinerary id
         * @param dayId the id of the location to centre on, or null to show all locations
         */
        fun open(activity: Activity, daysFromStart: Int, dayId: Int?) {
            // Without a dayId, no EXTRA_DAY_ID is put and moveCamera reads -1.
            val intent = Intent(activity, MapActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, daysFromStart)
            dayId?.let { intent.putExtra(EXTRA_DAY_ID, it) }
            activity.startActivity(intent)
        }
    }
}
