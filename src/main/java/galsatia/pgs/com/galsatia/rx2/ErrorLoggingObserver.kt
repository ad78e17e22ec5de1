/*
 * A base Observer that leaves only onNext to subclasses: subscribing and completion do nothing,
 * and errors go to Logger, Logcat and standard error.
 */
package galsatia.pgs.com.galsatia.rx2

import android.util.Log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import galsatia.pgs.com.galsatia.utils.Log2.Logger

abstract class ErrorLoggingObserver<T> : Observer<T> {

    override fun onSubscribe(d: Disposable) {

    }

    override fun onError(e: Throwable) {
        Logger.logException(e)
        if (e.message != null) {
            Log.e("General", e.message)
        } else {
            Log.e("General", e.toString())
        }
        e.printStackTrace()
    }


    override fun onComplete() {

    }
}
