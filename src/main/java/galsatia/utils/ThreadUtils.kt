package galsatia.utils

import android.os.Looper
import galsatia.utils.Log2

object ThreadUtils {

    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    fun logOnMainThread(action: String) {
        // Stack depth is the current thread's stack trace length, including the frames of this
        // logging call.
        Log2.instance.logInfo(action + " on mainThread=" + isMainThread + " stack=" + stackDepth)
    }

    private val stackDepth: Int
        get() {
            val testThread = Thread.currentThread()
            return testThread.stackTrace.size
        }
}
