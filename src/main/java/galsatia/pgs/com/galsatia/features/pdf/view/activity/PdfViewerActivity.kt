/*
 * Opens the PDF at the intent's path read-only with PdfRenderer and shows one page at a time as a
 * screen-wide bitmap, with previous and next buttons and a "page of count" label. onCreate must
 * set up the renderer before the first showPage. If the path is missing, the platform is too old
 * or opening fails, the error is logged, a toast is shown and the activity finishes. pageIndex
 * holds the page on screen; it is saved in onSaveInstanceState and read back on recreation.
 * onDestroy closes the renderer before the descriptor it reads from.
 */
package galsatia.pgs.com.galsatia.features.pdf.view.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.appex.audley.R
import java.io.File
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Shows one local PDF page by page. Started by [MainPdfActivity]: the intent data is the file's
 * local path, extra "pdfTitle" its title.
 */
class PdfViewerActivity : BaseActivity() {
    /**
     * Stays open for as long as the renderer reads from it; it is closed in onDestroy after the
     * renderer.
     */
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    /**
     * 0-based index of the page on screen; only showPage changes it, and only after a successful
     * render.
     */
    private var pageIndex = 0

    private lateinit var pageImage: ImageView
    private lateinit var pageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        pageImage = findViewById(R.id.pdf_page_image)
        pageText = findViewById(R.id.pdf_page_text)
        // showPage drops out-of-range indexes, so these buttons do nothing on the first or last
        // page.
        findViewById<View>(R.id.pdf_previous_button).setOnClickListener { showPage(pageIndex - 1) }
        findViewById<View>(R.id.pdf_next_button).setOnClickListener { showPage(pageIndex + 1) }

        val title = intent.getStringExtra("pdfTitle")
        // Otherwise the activity keeps its default title.
        if (!title.isNullOrEmpty()) {
            setTitle(title)
        }

        val path = intent.data?.path
        // PdfRenderer exists from Lollipop on; without a file or renderer the error is shown.
        try {
            if (path == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw IllegalStateException("Cannot show pdf $path")
            }
            fileDescriptor = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
            // The constructor throws on a file it cannot parse as a PDF, and the catch below
            // handles that like a missing file.
            renderer = PdfRenderer(fileDescriptor!!)
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(this, getString(R.string.pdf_error), Toast.LENGTH_LONG).show()
            finish()
            // Returning here skips showPage, which would do nothing anyway with renderer still
            // null.
            return
        }
        // Restores the saved page after recreation; a fresh start opens page 0.
        showPage(savedInstanceState?.getInt(STATE_PAGE_INDEX) ?: 0)
    }

    /**
     * Renders the page at the screen width; indexes outside the document are ignored.
     */
    private fun showPage(index: Int) {
        // PdfRenderer allows only one open page at a time, so the page opened below is closed
        // before the method ends.
        val pdfRenderer = renderer ?: return
        if (index < 0 || index >= pdfRenderer.pageCount) {
            return
        }
        val page = pdfRenderer.openPage(index)
        val width = resources.displayMetrics.widthPixels
        // Keeps the page's aspect ratio. A 595 x 842 page on a 1080 px wide screen gives 1080 *
        // 842 / 595 = 1528 px high, since integer division drops the fraction.
        val height = width * page.height / page.width
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Pages are rendered onto a transparent bitmap, so it is painted white first.
        bitmap.eraseColor(Color.WHITE)
        // A null clip and a null transform scale the whole page to fill the bitmap.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        page.close()

        pageIndex = index
        pageImage.setImageBitmap(bitmap)
        // Shown 1-based: index 0 of a 12-page file reads as page 1 of 12, through the
        // pdf_page_format string.
        pageText.text = getString(R.string.pdf_page_format, index + 1, pdfRenderer.pageCount)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this back under the same key to reopen the same page.
        outState.putInt(STATE_PAGE_INDEX, pageIndex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The renderer is closed first, then the descriptor it reads from. Either may be null when
        // onCreate failed early.
        renderer?.close()
        fileDescriptor?.close()
    }

    companion object {
        private const val STATE_PAGE_INDEX = "STATE_PAGE_INDEX"
    }
}
