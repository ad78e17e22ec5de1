/*
 * Starts a service in the foreground only on API 26 and up when foreground is requested, and
 * starts it as a plain service otherwise. It records the chosen path in FOREGROUND_KEY so the
 * service can act on it.
 */
package galsatia.pgs.com.galsatia.components.services

import android.content.Context
import android.content.Intent
import android.os.Build

object ServiceLauncher {
    fun startForegroundOrService(context: Context, startIntent : Intent, foreground : Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foreground) {
            startIntent.putExtra("FOREGROUND_KEY", true)
            context.startForegroundService(startIntent)
        } else {
            startIntent.putExtra("FOREGROUND_KEY", false)
            context.startService(startIntent)
        }
    }
}
