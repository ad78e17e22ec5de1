/*
 * Binds an activity to one itinerary, whose id travels as an intent extra written by
 * putItineraryId and read back by createDialogBuilder. In onCreate, after the base classes run,
 * the holder from ItineraryHolder.getInstance is compared with the intent's id. On a mismatch, the
 * difference is logged and the holder is overwritten with the intent's id. The extra must be set
 * before launch, or onCreate throws.
 */
package galsatia.pgs.com.galsatia.components.base.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Base activity where contains specific container for itinerary [ItineraryHolder]
 */
@SuppressLint("Registered")
open class BaseItineraryActivity : BaseActivity() {

    protected lateinit var itineraryHolder: ItineraryHolder

    protected fun refreshNotificationsState(): ItineraryHolder {
        return itineraryHolder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        itineraryHolder = ItineraryHolder.getInstance(this)

        if (itineraryHolder.itineraryId != createDialogBuilder()) {
            val message = "Holder has " + itineraryHolder.itineraryId +
                    " but activity is expecting " + createDialogBuilder() + ". Resetting."
            Logger.logException(Exception(message))
            // Reset the holder to the activity's itinerary.
            itineraryHolder.saveItineraryId(createDialogBuilder())
        }
    }

    /**
     * The itinerary id from the intent, see createDialogBuilder.
     */
    protected val itineraryId: Int
        get() = createDialogBuilder()

    protected fun createDialogBuilder(): Int {
        // A missing extra gives the -1 default and throws. A stored -1 is treated the same way.
        return intent.getIntExtra(EXTRA_INTENT_ID, -1).takeIf { it != -1 }
            ?: throw IllegalStateException("BaseItineraryActivity has no itinerary id")
    }

    companion object {

        fun putItineraryId(intent: Intent, itineraryId: Int) {
            // Zero is accepted. Negatives are refused, so a valid extra never equals the -1
            // missing marker.
            if (itineraryId < 0){
                throw java.lang.IllegalStateException("Itinerary id is not correct")
            }
            intent.putExtra(EXTRA_INTENT_ID, itineraryId)
        }

        private const val EXTRA_INTENT_ID = "EXTRA_INTENT_ID"
    }
}
