/*
 * Shows a title, a description whose web URLs become links, and optionally an image decoded from a
 * file path, with a share action. launch packs the values into intent extras. onCreate binds the
 * views and then fills them from the extras, so binding must come first. A non-empty path is also
 * stored as the intent's data Uri for sharing and is decoded off the main thread by
 * BitmapLoadTask. Without a path, the image layout is hidden and sharing sends text only.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity.image

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.text.util.Linkify
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.appex.audley.R

import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.holders.BackgroundImage
import galsatia.pgs.com.galsatia.utils.share.ShareHelper

class ImageActivity : BaseActivity() {

    companion object {

        /**
         * Extra keys written by launch and read back in createDialogBuilder; both sides must use
         * the same constants.
         */
        private const val TITLE_EXTRA = "TITLE_EXTRA"
        private const val DESCRIPTION_EXTRA = "DESCRIPTION_EXTRA"
        private const val FILE_PATH_EXTRA = "FILE_PATH_EXTRA"

        /**
         * Leaving filePath null makes the screen text-only: the image layout is hidden and sharing
         * falls back to plain text.
         */
        fun launch(context: Context, title: String, description: String?, filePath: String? = null) {
            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra(TITLE_EXTRA, title)
            intent.putExtra(DESCRIPTION_EXTRA, description)
            intent.putExtra(FILE_PATH_EXTRA, filePath)
            context.startActivity(intent)
        }
    }

    private lateinit var imageView: TouchImageView
    private lateinit var descriptionText: TextView
    private lateinit var loadingText: TextView
    /**
     * Kept from the extras; null or empty selects the text-only share path in
     * onOptionsItemSelected.
     */
    private var filePath: String? = null
    private lateinit var imageLayout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image)

        // Must run before createDialogBuilder, which writes into the lateinit views bound here.
        refreshNotificationsState()

        createDialogBuilder()
    }

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.ga_maps_poi_location_details_activity_name)
    }

    // Binds the views of the layout.
    private fun refreshNotificationsState() {

        imageView = findViewById(R.id.touchImageView)
        descriptionText = findViewById(R.id.descriptionText)
        loadingText = findViewById(R.id.loadingText)
        imageLayout = findViewById(R.id.imageLayout)
        // Set before the description text is assigned, because TextView applies the link mask when
        // its text is set.
        descriptionText.autoLinkMask = Linkify.WEB_URLS
    }

    // Fills the views from the intent extras and starts loading the image, if any.
    private fun createDialogBuilder() {

        val description = intent.getStringExtra(DESCRIPTION_EXTRA)
        // A missing or empty description leaves whatever text the layout defines.
        if (description != null && description.isNotEmpty()) {
            descriptionText.text = description
        }

        val title = intent.getStringExtra(TITLE_EXTRA)
        if (title != null && title.isNotEmpty()) {
            setTitle(title)
        }

        val path = intent.getStringExtra(FILE_PATH_EXTRA)
        this.filePath = path
        if (!path.isNullOrEmpty()) {
            // Saved on the intent so the fileUri getter can hand it to the image share.
            intent.data = Uri.parse(path)
            BitmapLoadTask(path).execute()
        } else {
            imageLayout.visibility = View.GONE
        }
    }

    /**
     * Only read when filePath is non-empty, which is exactly when intent.data was set.
     */
    private val fileUri: Uri
        get() = intent.data

    private val descriptionString: String
        get() = descriptionText.text.toString()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.action_share -> {
                sendAnalyticsEvent(R.string.ga_event_category_share, R.string.ga_event_action_share_map_poi_details,
                        { itinerary -> itinerary?.refPrefix })
                // Shares the image with the shown description when a path was given, otherwise the
                // description alone.
                if (!TextUtils.isEmpty(filePath)) {
                    ShareHelper.shareImage(this, descriptionString, fileUri)
                } else {
                    ShareHelper.shareText(this, descriptionString)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.share, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private inner class BitmapLoadTask(private val mPath: String) : AsyncTask<Void, Void, Bitmap?>() {

        override fun doInBackground(vararg params: Void): Bitmap? {
            return decodeScaled(*params)
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            showBitmap(bitmap)
        }

        // Decodes the file and scales it down so that no side exceeds 2048 px; null when the file
        // is missing or not an image.
        protected fun decodeScaled(vararg params: Void): Bitmap? {

            // decodeFile returns null for an unreadable or non-image file; that null then reaches
            // showBitmap.
            val bitmap = BitmapFactory.decodeFile(mPath) ?: return null

            var width = bitmap.width.toFloat()
            var height = bitmap.height.toFloat()
            val max = 2048.0f
            var scaleNeeded = false

            // Width is capped first and height is scaled along with it. For example, 4096x6000
            // becomes 2048x3000 here, and the height step then gives about 1398x2048.
            if (width > max) {
                height *= BackgroundImage.computeScale(width)
                width = max
                scaleNeeded = true
            }

            if (height > max) {
                // Example, as computeScale returns 2048 / size: 4096x3000 becomes 2048x1500
                // after the width step and needs no height step.
                width *= BackgroundImage.computeScale(height)
                height = max
                scaleNeeded = true
            }

            if (scaleNeeded) {
                // Float sizes are truncated by toInt, and filter=false skips bilinear filtering
                // during the resize.
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), false)
                return scaledBitmap
            } else {
                // Images with both sides within 2048 are returned as decoded.
                return bitmap
            }
        }

        protected fun showBitmap(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)

            // Skips the views if the activity is finishing; a null bitmap still hides the loading
            // text and clears the image.
            if (!isFinishing) {
                loadingText.visibility = View.GONE
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
