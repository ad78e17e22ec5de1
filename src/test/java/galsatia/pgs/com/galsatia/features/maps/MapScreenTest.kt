/*
 * Exercises MapActivity and the screens it opens for a stored trip whose services have run:
 * location markers, the POI bar, per-day centring, the scale overlay, marker details and the image
 * screen. Each test reaches the map through openMap, which presses a map button and accepts the
 * dialog that follows. It then reads the MapboxMap that getMapAsync hands back. poiRows returns
 * the bar's rows in child order, Labels, Satellite and then one row per POI type, so the tests
 * index them by position. Marker taps go through tap, which calls the map's own marker-click
 * listener by reflection.
 */
package galsatia.pgs.com.galsatia.features.maps

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.appex.audley.R
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.constants.Style
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.maps.view.activity.MapActivity
import galsatia.pgs.com.galsatia.features.maps.view.activity.image.ImageActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun theMapButtonOpensTheTripsMapWithItsLocationsAndPoiBar() {
        val screen = openMap(home(), R.id.button_maps)
        val map = map(screen)
        assertEquals(listOf("Rome", "Florence"), map.markers.map { it.title })
        val shown = map.projection.visibleRegion.latLngBounds
        // Every marker must lie inside the visible bounds, so the camera is fitted to the
        // locations.
        assertTrue(map.markers.all { shown.contains(it.position) })
        val rows = poiRows(screen)
        assertEquals(listOf("Labels", "Satellite", "Sight", "Museum"), rows.map { it.findViewById<TextView>(R.id.poi_list_item_label).text.toString() })
        // the icon the download unpacked (8 px wide)
        assertEquals(8, (rows[3].findViewById<ImageView>(R.id.poi_list_item_image).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aPoiRowShowsItsPoisWhoseImageOpensFullScreen() {
        val screen = openMap(home(), R.id.button_maps)
        // Index 3 is the Museum row, in the order checked by the first test.
        val museum = poiRows(screen)[3]
        // Clicking a POI row adds that type's markers; the second click at the end must remove
        // them and leave only the locations.
        museum.performClick()
        AppHost.settle()
        val uffizi = map(screen).markers.single { it.title == "Uffizi" }
        // The marker uses the 8-pixel downloaded icon.
        assertEquals(8, uffizi.icon.bitmap.width)

        tap(screen, uffizi)
        assertEquals("The gallery.", screen.findViewById<TextView>(R.id.maps_overlay_description).text.toString())
        screen.findViewById<View>(R.id.maps_overlay_details).performClick()
        val image = AppHost.follow(screen)
        assertEquals(ImageActivity::class.java, image.javaClass)
        // The image screen's data URI must name a file with the same bytes as the stub, so it
        // opens the downloaded copy.
        assertEquals(File("stubs/data/files/images/uffizi.png").readBytes().toList(), File(image.intent.data!!.path!!).readBytes().toList())
        // The loading text is hidden once the image is shown.
        assertEquals(View.GONE, image.findViewById<View>(R.id.loadingText).visibility)

        museum.performClick()
        AppHost.settle()
        assertEquals(listOf("Rome", "Florence"), map(screen).markers.map { it.title })
    }

    @Test
    fun theImageScreenLinksTheDescriptionsAddressesAndBearsAFileThatIsNoImage() {
        val from = home()
        ShadowBitmapFactory.setAllowInvalidImageData(false) // a file that is no image decodes to null, as on a device
        // The path names a file that was never written, so decoding it fails.
        ImageActivity.launch(from, "Uffizi", "More at https://uffizi.example", File(from.filesDir, "missing.png").path)
        val image = AppHost.follow(from)
        val description = image.findViewById<TextView>(R.id.descriptionText)
        // The URL inside the description must become a link span with that exact URL.
        assertEquals(listOf("https://uffizi.example"), (description.text as Spanned).getSpans(0, description.length(), URLSpan::class.java).map { it.url })
        // Even when decoding fails, the loading text must end hidden.
        ServiceRun.await { image.findViewById<View>(R.id.loadingText).visibility == View.GONE }
    }

    @Test
    fun aDaysMapButtonCentresTheMapOnThatDaysLocationWithItsScale() {
        // The travel button leads to the days screen, and that screen's map button opens the map
        // for a day.
        val days = TripScreens.press(home(), R.id.button_travel)
        val screen = openMap(days, R.id.button_maps)
        val camera = map(screen).cameraPosition
        // Centred on Rome's location at zoom 11.
        assertEquals(LatLng(41.9028, 12.4964), camera.target)
        assertEquals(11.0, camera.zoom, 0.0)

        // An offscreen canvas: shadowOf records the text drawn on it, so the scale label can be
        // read back.
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        screen.findViewById<View>(R.id.scale_overlay).draw(canvas)
        val label = shadowOf(canvas).getDrawnTextEvent(0).text
        // The first drawn text must be a number followed by a metric or imperial unit.
        assertTrue(label, label.matches(Regex("[0-9.]+ (km|m|mi|yd)")))
    }

    @Test
    fun aMarkersDetailsOpenWhatItHas() {
        val screen = openMap(home(), R.id.button_maps)
        val details = screen.findViewById<View>(R.id.maps_overlay_details)
        // a location's downloaded PDF (its pdfUrl) opens in the viewer
        tap(screen, map(screen).markers.single { it.title == "Rome" })
        details.performClick()
        val pdf = AppHost.follow(screen)
        assertEquals(PdfViewerActivity::class.java, pdf.javaClass)
        assertTrue(AppHost.texts(pdf).toString(), AppHost.texts(pdf).contains("1 / 1"))

        // Florence's details must open a web view instead of the PDF viewer.
        tap(screen, map(screen).markers.single { it.title == "Florence" })
        details.performClick()
        assertEquals(WebViewActivity::class.java, AppHost.follow(screen).javaClass)

        // a POI's PDF goes before its description
        poiRows(screen)[2].performClick()
        AppHost.settle()
        // The Colosseum marker exists only after the Sight row has been clicked.
        tap(screen, map(screen).markers.single { it.title == "Colosseum" })
        details.performClick()
        assertEquals(PdfViewerActivity::class.java, AppHost.follow(screen).javaClass)
    }

    @Test
    fun theLabelsAndSatelliteRowsSwitchTheMarkersTitlesAndTheStyle() {
        val screen = openMap(home(), R.id.button_maps)
        val map = map(screen)
        // Destructuring takes the first two rows, Labels and Satellite.
        val (labels, satellite) = poiRows(screen)
        labels.performClick()
        // Labels selects every location marker, which shows their titles; a second click clears
        // the selection.
        assertEquals(listOf("Rome", "Florence"), map.selectedMarkers.map { it.title })
        labels.performClick()
        assertEquals(emptyList<Marker>(), map.selectedMarkers)

        satellite.performClick()
        // Satellite toggles between SATELLITE_STREETS and the outdoors style.
        assertEquals(Style.SATELLITE_STREETS, map.styleUrl)
        satellite.performClick()
        assertEquals("mapbox://styles/mapbox/outdoors-v10", map.styleUrl)
    }

    private fun home(): Activity {
        // Runs the services queued by storing the trip, so the map's files are on disk before the
        // screen opens.
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        return TripScreens.home(trip)
    }

    /** Presses the map button and picks the online map. */
    private fun openMap(from: Activity, button: Int): Activity {
        TripScreens.press(from, button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return AppHost.follow(from).also { assertEquals(MapActivity::class.java, it.javaClass) }
    }

    private fun map(screen: Activity): MapboxMap {
        // getMapAsync must call back before it returns; otherwise map stays null and !! throws.
        var map: MapboxMap? = null
        screen.findViewById<MapView>(R.id.map_view).getMapAsync { map = it }
        return map!!
    }

    private fun poiRows(screen: Activity): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.maps_poi_list)
        // Reads only the laid-out children, in on-screen order.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** A tap that the map engine (a stand-in here) finds on the marker, told to the map's marker listener. */
    private fun tap(screen: Activity, marker: Marker) {
        // The listener is kept in the map's private annotationManager, so both fields are read by
        // reflection.
        val annotations = ReflectionHelpers.getField<Any>(map(screen), "annotationManager")
        ReflectionHelpers.getField<MapboxMap.OnMarkerClickListener>(annotations, "onMarkerClickListener").onMarkerClick(marker)
        // Settling lets the overlay update before the test reads it.
        AppHost.settle()
    }
}
