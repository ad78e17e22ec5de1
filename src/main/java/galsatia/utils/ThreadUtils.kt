/*
 * Thread diagnostics. isMainThread compares the current thread's Looper with the main one, and
 * logOnMainThread logs it with the stack trace length.
 */
package galsatia.utils

import android.os.Looper
import galsatia.pgs.com.galsatia.utils.Log2.Logger

object ThreadUtils {

    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    fun logOnMainThread(action: String) {
        Logger.logInfo(action + " on mainThread=" + isMainThread + " stack=" + stackDepth)
    }

    private val stackDepth: Int
        get() {
            val testThread = Thread.currentThread()
            return testThread.stackTrace.size
        }
}
