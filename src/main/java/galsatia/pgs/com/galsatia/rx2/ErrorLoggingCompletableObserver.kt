/*
 * A base CompletableObserver whose onError logs the error to Logger and to Logcat under the
 * General tag. Subclasses still supply onSubscribe and onComplete.
 */
package galsatia.pgs.com.galsatia.rx2

import android.util.Log
import io.reactivex.CompletableObserver
import galsatia.pgs.com.galsatia.utils.Log2.Logger

abstract class ErrorLoggingCompletableObserver : CompletableObserver {

    override fun onError(e: Throwable) {
        Logger.logException(e)
        if (e.message != null) {
            Log.e("General", e.message)
        } else {
            Log.e("General", e.toString())
        }
        e.printStackTrace()
    }

}
