/*
 * Sends app messages to Logcat and, for most methods, to Crashlytics as well. Each message method
 * drops null or empty strings, except logWarningWithTag, whose class-name prefix always makes the
 * text non-empty. Info, warning and error text goes to the "General" tag and to Crashlytics.log.
 * Debug text uses the "Debug" tag and is never sent to Crashlytics. Exceptions and download errors
 * become non-fatal Crashlytics reports.
 */
package galsatia.pgs.com.galsatia.utils.Log2

import android.text.TextUtils
import android.util.Log
import com.crashlytics.android.Crashlytics
import galsatia.pgs.com.galsatia.components.services.downloaders.model.DownloadError

object Logger {

    fun <T> logInfoWithTag(classToGetName: Class<T>, s: String?) {
        if (TextUtils.isEmpty(s)) return
        logInfo(classToGetName.simpleName + ": " + s)
    }

    fun <T> logDebug(classToGetName: Class<T>, s: String?) {
        if (TextUtils.isEmpty(s)) return
        Log.d("Debug", classToGetName.simpleName + ": " + s)
    }

    fun logInfo(s: String?) {
        if (TextUtils.isEmpty(s)) return
        recordLog(s)
        Log.i("General", s!!)
    }

    fun logWarning(s: String?) {
        if (TextUtils.isEmpty(s)) return
        recordLog(s)
        Log.w("General", s!!)
    }

    fun <T> logWarningWithTag(classToGetName: Class<T>, s: String?) {
        logWarning(classToGetName.simpleName + ": " + s)
    }

    /**
     * Logcat gets the message, or toString() when the message is null. The stack trace is printed
     * whether or not Crashlytics is told.
     */
    fun logException(e: Throwable, postToCrashalytics: Boolean = true) {
        if (postToCrashalytics)
            recordException(e)
        if (e.message != null)
            Log.e("General", e.message)
        else
            Log.e("General", e.toString())
        e.printStackTrace()
    }

    private fun recordException(e: Throwable) {
        Crashlytics.logException(e)
    }

    private fun recordLog(s: String?) {
        if (s != null) {
            Crashlytics.log(s)
        }
    }

    fun logError(s: String?) {
        if (s == null || s.isEmpty()) return
        Log.e("General", s)
        Crashlytics.log(s)
    }

    fun <T> logErrorWithTag(classToGetName: Class<T>, s: String?) {
        if (s == null || s.isEmpty()) return
        // toString() gives a prefix like "class a.b.Name", not the simple name used by the other
        // tagged methods.
        Log.e("General", classToGetName.toString() + ": " + s)
        Crashlytics.log(classToGetName.toString() + ": " + s)
    }

    fun logDownloadError(event: DownloadError) {
        // The keys are set before the exception is logged, so they are in place for that report;
        // CAUSE is left unchanged when detail is null.
        Crashlytics.setString("ERROR_TYPE", event.errorType.name)
        Crashlytics.setString("DOWNLOAD_TYPE", event.downloadType)

        val url = event.detail

        if (url != null) {
            Crashlytics.log(url)
            Crashlytics.setString("CAUSE", url)
        }

        Crashlytics.logException(Exception("DownloadErrorEvent, type: " + event.errorType.name))
    }
}
