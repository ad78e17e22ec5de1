/*
 * Opens the private preferences file named "APP" and wraps a SharedPreferences instance in a
 * LastLoggedStorage. The storage method takes its preferences as an argument instead of opening
 * the file itself.
 */
package galsatia.pgs.com.galsatia.di

import android.content.Context
import android.content.SharedPreferences
import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage

class PreferencesModule(private val context: Context) {

    fun providePreferenceStore(sharedPreferences: SharedPreferences): LastLoggedStorage
        = LastLoggedStorage(sharedPreferences)

    fun provideSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences("APP", Context.MODE_PRIVATE)
    }

}
