package galsatia.pgs.com.galsatia.components.base.tracking

import android.content.Context
import android.support.annotation.StringRes
import com.google.android.gms.analytics.HitBuilders
import java.util.Calendar
import galsatia.pgs.com.galsatia.model.Itinerary

/**
 * Create a new analytics event with the operator code and trip phase dimensions.
 *
 * @param context Context
 * @param categoryRes Category name string res
 * @param actionRes Action name string res
 * @param label Optional label string
 * @param value Optional value long
 * @param itinerary Optional itinerary used for the custom dimensions
 * @return event hit parameters
 */

fun buildEvent(
        context: Context,
        @StringRes categoryRes: Int,
        @StringRes actionRes: Int,
        label: String?,
        value: Long?,
        itinerary: Itinerary?): Map<String, String> {

    val builder = HitBuilders.EventBuilder()
            .setCategory(context.getString(categoryRes))
            .setAction(context.getString(actionRes))

    if (label != null) {
        builder.setLabel(label)
    }
    if (value != null) {
        builder.setValue(value)
    }

    // A missing itinerary or a null refPrefix reports "Unknown", so this dimension is set on every
    // event.
    val operatorCode = itinerary?.refPrefix ?: "Unknown"
    builder.setCustomDimension(AnalyticsDimension.OPERATOR_CODE.code, operatorCode)

    // The phase is "Unknown" only when there is no itinerary.
    val phase = itinerary?.let { getTripPhase(it) } ?: "Unknown"
    builder.setCustomDimension(AnalyticsDimension.PHASE.code, phase)
    return builder.build()
}

/**
 * Calculates if the phase of a trip is "before", "during", or "after" the trip.
 * Calculates it from the itinerary.departureDate / returnDate.
 */
fun getTripPhase(itinerary: Itinerary): String {
    // Current time in whole seconds, so departureDate and returnDate are compared as seconds.
    val now = Calendar.getInstance().timeInMillis / 1000
    return when {
        // Both bounds are inclusive: a time exactly at departureDate or returnDate counts as
        // "during".
        now < itinerary.departureDate -> "before"
        now > itinerary.returnDate -> "after"
        else -> "during"
    }
}
