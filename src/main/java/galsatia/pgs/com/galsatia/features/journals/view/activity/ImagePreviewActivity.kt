/*
 * Shows one photo full-screen and lets the user share it. Callers go through start, which puts the
 * path in the "PHOTO_URL" extra. onCreate finds the TouchImageView and hides it, then calls
 * createDialogBuilder, which calls requestImage; requestImage loads the extra with Glide and shows
 * the view. The share menu action reads the same extra as a file path, passes a file Uri to
 * ShareHelper and logs an analytics event.
 */
package galsatia.pgs.com.galsatia.features.journals.view.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.appex.audley.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.features.maps.view.activity.image.TouchImageView
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.share.ShareHelper
import java.io.File

class ImagePreviewActivity : BaseActivity() {

    private var imageView: TouchImageView? = null

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_image_preview)
        // This must come before createDialogBuilder, because requestImage force-unwraps the
        // imageView that is found here.
        refreshNotificationsState()
        createDialogBuilder()
    }

    override fun onResume() {
        super.onResume()
        sendScreenView(R.string.ga_journal_activity_name)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_share -> {
                // The extra is treated as a local file path here, while requestImage hands the
                // same string to Glide as it is.
                val shareFile = File(intent.getStringExtra("PHOTO_URL"))
                val uri = Uri.fromFile(shareFile)

                ShareHelper.shareImage(
                        this,
                        null,
                        uri)

                // The event label is computed from the itinerary's refPrefix, and it is null when
                // no itinerary is supplied.
                sendAnalyticsEvent(
                        R.string.ga_event_category_share,
                        R.string.ga_event_action_share_journal,
                        { itinerary: Itinerary? -> itinerary?.refPrefix })

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share, menu)
        return super.onCreateOptionsMenu(menu)
    }

    //UI

    private fun refreshNotificationsState() {
        imageView = findViewById(R.id.touchImageView)
        if (imageView != null) {
            // The view stays hidden unless requestImage finds a non-empty URL, so a missing extra
            // leaves a blank screen.
            imageView!!.visibility = View.GONE
        }
    }

    private fun createDialogBuilder() {
        requestImage()
    }

    // ---- Request image ----
    private fun requestImage() {
        val url = intent.getStringExtra("PHOTO_URL")

        // TextUtils.isEmpty is true for both null and "", so in either case no load is started and
        // the view stays hidden.
        if (!TextUtils.isEmpty(url)) {
            val options = RequestOptions()
                    .fitCenter()

            Glide.with(this)
                    .load(url)
                    .apply(options)
                    .into(imageView!!)

            // The view becomes visible as soon as the Glide request is queued, not when the image
            // has finished loading.
            imageView!!.visibility = View.VISIBLE
        }
    }

    companion object {
        fun start(context: Context, path: String) {
            val intent = Intent(context, ImagePreviewActivity::class.java)
            intent.putExtra("PHOTO_URL", path)
            context.startActivity(intent)
        }
    }
}
