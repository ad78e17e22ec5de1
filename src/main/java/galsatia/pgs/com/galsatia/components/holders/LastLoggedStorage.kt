/*
 * Keeps the last logged reference code under "LAST_LOGG" and an inspirations flag under "INSPIR"
 * in the given preferences. The getter always re-reads the preferences, and setLastLogged writes
 * with a synchronous commit before updating the in-memory copy.
 */
package galsatia.pgs.com.galsatia.components.holders

import android.annotation.SuppressLint
import android.content.SharedPreferences

class LastLoggedStorage(private val preferences: SharedPreferences) {


    private var refCode: String? = null

    init {
        if (refCode.isNullOrEmpty()) {
            refCode = preferences.getString("LAST_LOGG", "")
        }
    }


    val lastLoggedRefCode: String
        get() {
            refCode = preferences.getString("LAST_LOGG", "")
            return refCode!!
        }

    @SuppressLint("ApplySharedPref")
    fun setLastLogged(lastLoggedRefCode: String, usingInspirations: Boolean) {
        val value = lastLoggedRefCode
        preferences.edit()
                .putString("LAST_LOGG", value)
                .putBoolean("INSPIR", usingInspirations)
                .commit()
        refCode = value
    }

    companion object Factory {
    }
}
