/*
 * Shares text, PDFs and images through the system chooser. A URI that matches the link URL pattern
 * is shared as it is. Any other URI is treated as a local file path and turned into a FileProvider
 * content URI under a fixed authority. A single item goes through ShareCompat's builder, while
 * several PDFs go through a hand-built ACTION_SEND_MULTIPLE intent.
 */
package galsatia.pgs.com.galsatia.utils.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.ShareCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import galsatia.pgs.com.galsatia.utils.linkify.LinkPatterns
import java.io.File
import java.util.ArrayList

object ShareHelper {

    fun shareText(activity: Activity, sequence: CharSequence?) {
        val builder = createIntentBuilder(activity, sequence)
        builder.setType("text/plain")
        builder.startChooser()
    }

    /**
     * Callers must pass at least one Uri, because an empty list reaches internalUris[0] and throws
     * IndexOutOfBoundsException.
     */
    fun shareFiles(activity: Activity, sequence: CharSequence?, internalUris: ArrayList<Uri>) {
        if (internalUris.size > 1) {
            sendMultipleIntent(activity, sequence, internalUris)
        } else {
            shareFile(activity, sequence, internalUris[0])
        }
    }

    fun shareFile(activity: Activity, sequence: CharSequence?, uri: Uri) {
        val builder = createIntentBuilder(activity, sequence)
        builder.setType("application/pdf")
        val filter = LinkPatterns.LinkifyPatterns.urlPattern()
        builder.setStream(if (uri.toString().matches(Regex(filter))) uri else getProviderUri(activity, uri))
        builder.startChooser()
    }

    fun shareImage(activity: Activity, sequence: CharSequence?, internalUri: Uri) {
        val builder = createIntentBuilder(activity, sequence)
        builder.setType("image/*")
        builder.setStream(getProviderUri(activity, internalUri))
        builder.startChooser()
    }

    private fun sendMultipleIntent(activity: Activity, sequence: CharSequence?, uris: ArrayList<Uri>) {
        val multipleIntent = Intent()
        multipleIntent.action = Intent.ACTION_SEND_MULTIPLE
        // Every stream in this intent is typed as PDF. EXTRA_TEXT is added even when the sequence
        // is null or empty, unlike the builder path.
        multipleIntent.type = "application/pdf"
        multipleIntent.putExtra(Intent.EXTRA_TEXT, sequence)

        val parsedUris = ArrayList<Uri>()
        for (uri in uris) {
            val filter = LinkPatterns.LinkifyPatterns.urlPattern()
            if (uri.toString().matches(Regex(filter))) {
                parsedUris.add(uri)
            } else {
                parsedUris.add(getProviderUri(activity, uri))
            }
        }

        multipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, parsedUris)
        activity.startActivity(Intent.createChooser(multipleIntent, null))
    }

    private fun createIntentBuilder(activity: Activity, sequence: CharSequence?): ShareCompat.IntentBuilder {
        val builder = ShareCompat.IntentBuilder.from(activity)
        // With null or empty text, no EXTRA_TEXT is set at all.
        if (!TextUtils.isEmpty(sequence))
            builder.setText(sequence)
        return builder
    }

    private fun getProviderUri(context: Context, uri: Uri): Uri {
        return getProviderUriForFile(context, File(uri.path))
    }

    private fun getProviderUriForFile(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, "com.appex.audley.files", file)
    }
}
