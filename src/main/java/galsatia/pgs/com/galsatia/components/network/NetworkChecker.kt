/*
 * Reports connectivity from the platform ConnectivityManager and tells whether a thrown error is a
 * network failure. Both connectivity checks share one private lookup of the active network's type,
 * and the error check looks only at the exception's class.
 */
package galsatia.pgs.com.galsatia.components.network

import android.content.Context
import android.net.ConnectivityManager

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

object NetworkChecker {

    // Returns the connected network's type, or -200 when nothing is connected
    private fun getActiveNetworkType(context: Context): Int {
        val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        // A null active network and a network that exists but is not connected both fall through
        // to the sentinel.
        activeNetworkInfo?.let { info ->
            if (info.isConnected) {
                return info.type
            }
        }

        return -200
    }

    fun isConnected(context: Context): Boolean {
        return getActiveNetworkType(context) != -200
    }

    fun isMobileConnected(context: Context): Boolean {
        // Wi-Fi, or any other connected type, gives false here.
        return getActiveNetworkType(context) == ConnectivityManager.TYPE_MOBILE
    }

    fun isConnectionError(error: Throwable): Boolean {
        // Uses is checks, so subclasses of these exceptions also match, but wrapped causes are not
        // examined.
        return error is UnknownHostException ||
                error is SocketTimeoutException ||
                error is ConnectException ||
                error is SocketException ||
                error is SSLException ||
                error is SSLHandshakeException
    }
}
