/*
 * Gets an image for a journal note from one of two sources and reports its local file path through
 * onImagePicked. The camera path checks permissions, creates a file in the public Pictures folder,
 * stores its path in photoPath (saved across recreation) and gives the camera app a FileProvider
 * URI; onActivityResult then keeps or deletes that file. The gallery path copies the chosen
 * content URI into the cache folder on an io thread, wrapped in setLoading calls. Subclasses
 * supply setLoading and onImagePicked, and the host activity must pass the permission answer back
 * to takePhoto.
 */
package galsatia.pgs.com.galsatia.features.journals.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.widget.Toast
import com.appex.audley.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Fragment that gets a photo for a journal note, taken with the camera app or picked from the
 * gallery, and hands its local file path to [onImagePicked].
 */
abstract class JournalPhotoFragment : Fragment() {

    /** File the camera app writes into; kept across recreation while the camera is open. */
    private var photoPath: String? = null
    /**
     * Holds the gallery copy; it is cleared in onDestroy so its callbacks do not run after the
     * fragment is gone.
     */
    private val photoDisposables = CompositeDisposable()

    /** Shown while a picked image is copied into the app. */
    abstract fun setLoading(loading: Boolean)

    /**
     * Called on the main thread with an absolute path: the camera file after a successful capture,
     * or the cache copy of a picked image.
     */
    abstract fun onImagePicked(photoPath: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Without this, onActivityResult after recreation would find photoPath null and drop
            // the captured photo.
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PHOTO_PATH, photoPath)
    }

    override fun onDestroy() {
        super.onDestroy()
        photoDisposables.clear()
    }

    /**
     * Opens the camera app. Without the camera and storage permissions they are asked for instead;
     * the host activity receives the answer under request code 9122 and calls this again once both
     * are granted.
     */
    fun takePhoto(activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // ActivityCompat sends the answer to the activity's onRequestPermissionsResult, not to
            // this fragment. Both permissions are asked for together even when one is already
            // granted, and the camera does not open on this call.
            ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSIONS)
            return
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // No app handles image capture, so an error is shown instead of starting an activity that
        // cannot resolve.
        if (intent.resolveActivity(activity.packageManager) == null) {
            Toast.makeText(activity, getString(R.string.journal_image_error), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val photoFile = createPhotoFile()
            // The path is stored before the camera starts, because onActivityResult knows the file
            // only through photoPath.
            photoPath = photoFile.absolutePath
            // The camera app gets a content URI from the FileProvider, because newer Android
            // versions refuse file URIs passed to other apps; the write flag lets it fill that
            // URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, photoFile))
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        } catch (e: IOException) {
            Logger.logException(e)
            Toast.makeText(activity, getString(R.string.journal_image_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the gallery; the picked image is copied into the app before [onImagePicked] gets it.
     */
    fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, getString(R.string.take_picture)), REQUEST_PICK_IMAGE)
    }

    /**
     * Adds the last photo taken to the device's gallery.
     */
    fun scanSavedImage() {
        val path = photoPath ?: return
        // The media scanner adds the file to the media store, so gallery apps list it.
        MediaScannerConnection.scanFile(context!!.applicationContext, arrayOf(path), null, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_TAKE_PHOTO -> {
                // With no stored file there is nothing to keep or delete.
                val path = photoPath ?: return
                if (resultCode == Activity.RESULT_OK) {
                    // On success photoPath keeps the path, so a later scanSavedImage call scans
                    // this same photo.
                    scanSavedImage()
                    onImagePicked(path)
                } else {
                    // The camera app was left without a photo; the empty file is not kept.
                    File(path).delete()
                    // Clearing the path keeps scanSavedImage from scanning the deleted file.
                    photoPath = null
                }
            }
            REQUEST_PICK_IMAGE -> {
                val uri = data?.data
                // A cancelled pick, or a result without a URI, is ignored and no loading is shown.
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    copyPickedImage(uri)
                }
            }
        }
    }

    private fun copyPickedImage(uri: Uri) {
        // The application context stays valid for the worker and the error toast even if the
        // fragment detaches.
        val appContext = context!!.applicationContext
        setLoading(true)
        photoDisposables.add(Single
                .fromCallable {
                    val directory = File(appContext.cacheDir, PICKED_IMAGES_DIR)
                    // The result of mkdirs is not checked; a missing folder surfaces as an
                    // IOException from FileOutputStream and reaches the error branch.
                    directory.mkdirs()
                    val target = File(directory, "IMG_" + timestamp() + ".jpg")
                    val input = appContext.contentResolver.openInputStream(uri)
                            ?: throw IOException("Cannot open $uri")
                    // use closes both streams even when copyTo throws.
                    input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
                    target.absolutePath
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ path ->
                    setLoading(false)
                    onImagePicked(path)
                }, { e ->
                    Logger.logException(e)
                    setLoading(false)
                    Toast.makeText(appContext, appContext.getString(R.string.journal_image_error), Toast.LENGTH_SHORT).show()
                }))
    }

    @Throws(IOException::class)
    private fun createPhotoFile(): File {
        // Writing to this shared folder is why takePhoto asks for the storage permission along
        // with the camera one.
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Cannot create $directory")
        }
        // createTempFile creates the empty file now and inserts a random number before .jpg, so
        // two photos taken in the same second still get different names.
        return File.createTempFile("JOURNAL_" + timestamp() + "_", ".jpg", directory)
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    private fun timestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    companion object {
        /** The host activity's onRequestPermissionsResult checks this code. */
        const val REQUEST_PERMISSIONS = 9122
        // Separate request codes let onActivityResult tell a capture from a gallery pick.
        private const val REQUEST_TAKE_PHOTO = 9123
        private const val REQUEST_PICK_IMAGE = 9124
        private const val KEY_PHOTO_PATH = "JOURNAL_PHOTO_PATH"
        private const val PICKED_IMAGES_DIR = "journal_images"
        /** Same provider as ShareHelper's; its paths must include the public Pictures folder. */
        private const val FILE_PROVIDER_AUTHORITY = "com.appex.audley.files"
    }
}
