/*
 * Builds paths under the app's internal files directory for numbered files, points of interest,
 * their icons and flights, and offers small helpers for copying, recursive deletion, directory
 * creation and reading names out of URLs. Saving a picked image goes through a Single whose
 * source, BitmapSaver, decodes the uri with Glide, writes the bitmap as a PNG to a fixed file and
 * emits that file's absolute path.
 */
package galsatia.pgs.com.galsatia.utils.files

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.util.DisplayMetrics
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

object FileUtils {
    /**
     * Copies the whole source in one channel transfer from offset 0; the destination is created,
     * or truncated if it exists.
     */
    fun copyFile(src: File, dst: File) {
        val inStream = FileInputStream(src)
        val outStream = FileOutputStream(dst)
        val inChannel = inStream.channel
        val outChannel = outStream.channel
        inChannel.transferTo(0, inChannel.size(), outChannel)
        inStream.close()
        outStream.close()
    }

    /**
     * Removes whatever sits at getFilePath for the id, whether a single file or a whole directory
     * tree.
     */
    fun deleteFileById(context: Context, fileId: Int) {
        deleteRecursively(File(getFilePath(context, fileId)))
    }

    /**
     * Children are deleted before their parent because File.delete does not remove a directory
     * that still has entries.
     */
    fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursively(child)

        fileOrDirectory.delete()
    }

    fun getFilePath(context: Context, id: Int): String {
        return context.filesDir.path + "/" + id
    }

    fun getPoiPath(context: Context, id: Int): String {
        return context.filesDir.path + "/poi/" + id
    }

    fun getPoiIconDir(context: Context): String {
        return context.filesDir.path + "/poi_icon/"
    }

    private fun getFlightsDir(context: Context): String {
        return context.filesDir.path + "/flights/"
    }

    fun getFlightPath(context: Context, id: Int): String {
        // The flights directory already ends in a slash, so id 7 gives ".../flights//7";
        // java.io.File collapses the doubled separator.
        return getFlightsDir(context) + "/" + id
    }

    fun getFlightMapFile(context: Context, flightId: Int): File{
        // The map image lives inside the flight's own directory as "map.jpg".
        return File(getFlightPath(context, flightId), "map.jpg")
    }

    fun getPoiIconPath(context: Context, iconName: String): String {
        // An icon name of "star" gives ".../poi_icon/star.png".
        return getPoiIconDir(context) + iconName + ".png"
    }

    /**
     * A null stream is ignored, and a failed close is printed instead of thrown.
     */
    fun closeQuietly(stream: OutputStream?) {
        if (stream != null) {
            try {
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    fun getFileName(url: String?): String? {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(url)) return url
        val cleanUrl = stripQuery(url)!!
        // The last path segment, so "a/b/c.png?x=1" gives "c.png".
        val slashIndex = cleanUrl.lastIndexOf("/")
        // With no slash, lastIndexOf returns -1, so the whole string is returned.
        return cleanUrl.substring(slashIndex + 1)
    }

    fun stripQuery(url: String?): String? {
        if (TextUtils.isEmpty(url)) return url
        // Cuts at the first "?", so "a.png?x=1?y" gives "a.png".
        return if (url!!.contains("?"))
            url.substring(0, url.indexOf("?"))
        else
            url
    }

    /**
     * The result of mkdirs is not checked, so a failure to create the directory goes unreported
     * here.
     */
    fun ensureDirectory(path: File) {
        if (!path.exists()) {
            path.mkdirs()
        }
    }

    fun deleteFileAt(path: String): Boolean {
        if (TextUtils.isEmpty(path)) return false
        val file = File(path)
        // Returns false when the path is empty, the file is missing or deletion fails.
        return file.exists() && file.delete()
    }

    fun saveImageFromUri(context: Context, contentUri: Uri, pDisplayMetrics: DisplayMetrics): Single<String> {
        // The work runs on the subscribing thread. Glide's blocking get refuses the main thread,
        // so subscribe on a background scheduler.
        return Single.create(BitmapSaver(context, contentUri, pDisplayMetrics))
    }


    // Loads the image behind the uri, scaled to the given metrics, and stores it as a PNG in the picker directory.
    private class BitmapSaver(private val context: Context,
                              private val contentUri: Uri,
                              private val metrics: DisplayMetrics) : SingleOnSubscribe<String> {

        override fun subscribe(observer: SingleEmitter<String>) {
            val image: Bitmap?
            try {
                // The decode is scaled to the display size and skips both caches, so each call
                // decodes the uri again.
                image = Glide.with(context)
                        .asBitmap()
                        .load(contentUri)
                        .apply(RequestOptions()
                                .override(metrics.widthPixels, metrics.heightPixels)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                        )
                        .submit().get()

            } catch (e: Exception) {
                // Returning after onError keeps the emitter from receiving a second terminal
                // event.
                observer.onError(e)
                return
            }

            if (image == null) {
                observer.onError(IllegalStateException("No image parsed"))
                return
            }


            var ostream: FileOutputStream? = null
            var path: String? = null
            try {
                val dirPathname = File(context.filesDir, "PICKER")
                ensureDirectory(dirPathname)
                val file = File(dirPathname, "picked.png")
                // Any earlier picked.png is deleted and recreated, so each save replaces the
                // previous one and every call writes to the same file.
                if (!file.exists()) {
                    file.createNewFile()
                } else {
                    file.delete()
                    file.createNewFile()
                }
                ostream = FileOutputStream(file)
                // PNG is lossless, so the quality value of 100 has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 100, ostream)
                Logger.logDebug(FileUtils.javaClass, "file saved " + file.absolutePath)
                path = file.absolutePath
            } catch (e: IOException) {
                Logger.logException(e)
                observer.onError(e)
                return
            } finally {
                if (ostream != null) {
                    try {
                        ostream.close()
                    } catch (e: IOException) {
                        Logger.logException(e)
                    }

                }
            }

            if (TextUtils.isEmpty(path)) {
                observer.onError(IllegalStateException("no path"))
            }

            // If the subscriber has already disposed, the result is dropped without calling
            // onSuccess.
            if (!observer.isDisposed) {
                observer.onSuccess(path!!)
            }
        }
    }
}
