/*
 * Captures a view as a bitmap, writes it as a JPEG under the app's files directory in a share
 * folder, and passes the file's Uri to ShareHelper.shareImage. The public entry points first check
 * the activity's type and do nothing for other activities. They then go through shareViewAsImage,
 * captureView and saveBitmapAndShare.
 */
package galsatia.pgs.com.galsatia.utils.ui.toolbar

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import galsatia.pgs.com.galsatia.components.base.activity.AbstractItineraryActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.share.ShareHelper
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * contains methods which allows you to share screenshots as an image file
 */

object ShareImageHelper {

    fun shareNamedScreen(activity: Activity, fileName : String = "image_to_share"){
        if (activity is AbstractItineraryActivity) {
            // The whole content view of the itinerary activity is captured, under the given file
            // name.
            shareViewAsImage(activity, activity.getContentView(), fileName)
        }
    }

    fun shareView(activity: Activity, rootView: View) {
        if (activity is AbstractItineraryActivity
                || activity is InspirationsActivity) {
            shareViewAsImage(activity, rootView, "image_to_share")
        }
    }

    fun captureView(rootView: View): Bitmap {
        // The bitmap takes the view's current size, so the view must already be laid out: a zero
        // width or height makes createBitmap throw. At 4 bytes per pixel, a 1080×1920 view needs
        // about 8.3 MB.
        val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        rootView.draw(canvas)
        return bitmap
    }

    private fun saveBitmapAndShare(activity: Activity, bitmap: Bitmap?, subject: String?, fileName: String?) {
        if (bitmap != null && fileName != null) {
            try {
                val imagesPath = File(activity.filesDir, "share")
                imagesPath.mkdirs()

                // Reusing a file name overwrites the previous image.
                val file = File(imagesPath, "$fileName.jpg")

                val stream = FileOutputStream(file)
                try {
                    // Quality 100 is the highest JPEG setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

                    val imgUri = Uri.fromFile(file)

                    ShareHelper.shareImage(activity, subject, imgUri)
                } finally {
                    // The stream is closed whether or not sharing throws.
                    FileUtils.closeQuietly(stream)
                }
            } catch (e: IOException) {
                // If the file cannot be opened, the IOException is logged and nothing is shared.
                Logger.logException(e)
            }

        }
    }

    private fun shareViewAsImage(activity: Activity, view: View?, fileToShare: String) {
        if (view != null) {
            val capturedView = captureView(view)
            saveBitmapAndShare(activity, capturedView, null, fileToShare)
        }
    }
}
