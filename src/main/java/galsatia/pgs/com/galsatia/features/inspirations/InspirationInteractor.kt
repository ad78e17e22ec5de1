/*
 * Maps stored inspiration rows and images into the parcelable Overlay and OverlayInner models used
 * by the inspirations screens. Each image's source is its downloaded file when that file is
 * present, otherwise its URL. It also works out the logo's top margin from the theme.
 */
package galsatia.pgs.com.galsatia.features.inspirations

import android.content.Context
import android.util.TypedValue

import io.reactivex.Observable

import java.io.File

import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder
import galsatia.pgs.com.galsatia.features.inspirations.model.Overlay
import galsatia.pgs.com.galsatia.features.inspirations.model.OverlayInner
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb
import galsatia.pgs.com.galsatia.model.inspirations.OverlayRow

/**
 * Loads what the inspirations screen shows: the sections of a stored inspiration, and the logo's
 * top margin.
 */
class InspirationInteractor(private val inspirationHolder: InspirationHolder,
                            private val inspirationManager: InspirationManager) {

    /**
     * The logo sits below the toolbar, so its top margin is the theme's action bar height in
     * pixels; 0 when the theme defines none.
     */
    fun calculateLogoTopMargin(context: Context): Int {
        val typedValue = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            // Converts the dimension to pixels for the current density, e.g. 56dp at density 3.0
            // gives 168.
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        }
        return 0
    }

    /**
     * Emits the inspiration's stored rows, in position order, each as one Overlay with its images
     * as pages. The database is read when subscribed, on the subscriber's scheduler.
     */
    fun getOverlays(context: Context, inspirationId: Int): Observable<List<Overlay>> {
        return Observable.fromCallable {
            val rows = DatabaseManager.getInstance(context).overlayRowDao.findByInspiration(inspirationId)
            // The list index becomes the overlay's subtitle: rows stored with positions 3 and 7
            // give subtitles 0 and 1, and modes 3 and 7.
            rows.mapIndexed { index, row -> toOverlay(row, index) }
        }
    }

    private fun toOverlay(row: OverlayRow, index: Int): Overlay {
        // The page index follows sortedImages order, starting at 0 in each section.
        val inners = row.sortedImages.mapIndexed { pageIndex, image ->
            OverlayInner(image.description, imageSource(image), pageIndex)
        }
        // A null row title gives a null title and an empty name.
        return Overlay(row.title, index, row.title ?: "", row.position, inners.toMutableList())
    }

    /**
     * The downloaded copy is used when it is on disk, so the page shows offline; otherwise the
     * image's URL.
     */
    private fun imageSource(image: OverlayImageDb): String? {
        val localPath = image.asset?.localPath
        // A recorded path whose file is gone falls back to the URL, which may itself be null.
        if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
            return localPath
        }
        return image.imageUrl
    }
}
