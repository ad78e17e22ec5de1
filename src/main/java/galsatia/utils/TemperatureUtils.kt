/*
 * Helpers for formatting temperatures and ordinals; TimeMath also uses formatOrdinal for
 * day-of-month suffixes.
 */
package galsatia.utils

import java.util.Locale

object TemperatureUtils {

    /**
     * Formats the temperature as a whole number followed by the degree sign.
     */
    fun formatDegrees(degrees: Float): String {
        // toInt truncates toward zero, so 21.7 gives "21 °" and -3.9 gives "-3 °".
        val degreeInt = degrees.toInt()
        return String.format(Locale.getDefault(), "%d %c", degreeInt, Character.valueOf('\u00b0'))
    }


    /**
     * Multiplying before dividing keeps 9/5 from truncating to 1. Integer division still drops the
     * fraction: 21 → 189/5 = 37 → 69.
     */
    fun celsiusToFahrenheit(celsiusTemperature: Int): Int {
        // T(℉) = T(℃) × 9/5 + 32
        return celsiusTemperature * 9 / 5 + 32
    }

    fun formatOrdinal(number: Int, prependNumber: Boolean): String {

        val numberBuilder = number.toString()

        var suffix: String
        // Values 11 to 13 take "th" whatever their last digit, so 12 → "th" while 22 → "nd".
        suffix = if (number in 11..13)
            "th"
        else
            when (number % 10) {
                1 -> "st"

                2 -> "nd"

                3 -> "rd"

                else -> "th"
            }

        return if (prependNumber) numberBuilder + suffix else suffix


    }

}
