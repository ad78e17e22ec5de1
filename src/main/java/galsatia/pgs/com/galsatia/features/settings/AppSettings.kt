/*
 * Reads and writes each setting directly in SharedPreferences with no cached copy, so every
 * instance from getInstance sees the same values. Writes use apply(), which updates the in-memory
 * values at once and saves them to disk in the background.
 */
package galsatia.pgs.com.galsatia.features.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's settings, kept in the private "AppSettings" preferences file: notifications on or
 * off, the temperature unit, the location prompt and the offline maps reminder per itinerary.
 */
class AppSettings private constructor(context: Context) {

    /**
     * Opened from the application context passed in by getInstance, so no activity is held.
     */
    private val preferences: SharedPreferences =
            context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    /**
     * Defaults to true until the user changes it.
     */
    var notificationsEnabled: Boolean
        get() = preferences.getBoolean(NOTIFICATIONS_ENABLED_KEY, true)
        set(value) = preferences.edit().putBoolean(NOTIFICATIONS_ENABLED_KEY, value).apply()

    /**
     * "C" or "F".
     */
    var temperatureUnit: String?
        get() = preferences.getString(TEMPERATURE_UNIT_KEY, "C")
        set(value) = preferences.edit().putString(TEMPERATURE_UNIT_KEY, value).apply()

    /**
     * True until disableLocationPrompt is called; nothing in this class sets it back to true.
     */
    fun shouldShowLocationPrompt(): Boolean = preferences.getBoolean(LOCATION_PROMPT_KEY, true)

    fun disableLocationPrompt() = preferences.edit().putBoolean(LOCATION_PROMPT_KEY, false).apply()

    /**
     * Time (epoch millis) from which the offline maps reminder is due; 0 when none is set, -1
     * once it has been shown.
     */
    fun getMapReminder(itineraryId: Int): Long = preferences.getLong(MAP_REMINDER_KEY + itineraryId, 0)

    /**
     * Uses one key per itinerary: itinerary 12 uses "MAP_REMINDER_12". Store -1 once the reminder
     * has been shown.
     */
    fun setMapReminder(itineraryId: Int, time: Long) =
            preferences.edit().putLong(MAP_REMINDER_KEY + itineraryId, time).apply()

    companion object {
        private const val NOTIFICATIONS_ENABLED_KEY = "NOTIFICATIONS_ENABLED"
        private const val TEMPERATURE_UNIT_KEY = "TEMPERATURE_UNIT"
        private const val LOCATION_PROMPT_KEY = "LOCATION_PROMPT"
        private const val MAP_REMINDER_KEY = "MAP_REMINDER_"

        // Creates a new instance on every call. All instances use the same preferences file, so
        // their values always agree.
        fun getInstance(context: Context) = AppSettings(context.applicationContext)
    }
}
