/*
 * A base SingleObserver that logs errors to Logger, Logcat and standard error. Subclasses supply
 * onSubscribe and onSuccess.
 */
package galsatia.pgs.com.galsatia.rx2

import android.util.Log
import io.reactivex.SingleObserver
import galsatia.pgs.com.galsatia.utils.Log2.Logger

abstract class ErrorLoggingSingleObserver<T> : SingleObserver<T> {

    override fun onError(e: Throwable) {
        Logger.logException(e)
        // When the message is null, it logs toString instead.
        if (e.message != null) {
            Log.e("General", e.message)
        } else {
            Log.e("General", e.toString())
        }
        e.printStackTrace()
    }

}
