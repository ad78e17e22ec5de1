package galsatia.pgs.com.galsatia.components.base.activity

import android.view.View

/**
 * Itinerary activity whose subclasses provide their content view.
 */
abstract class AbstractItineraryActivity : BaseItineraryActivity() {

    /**
     * Each subclass provides the view that it shows as its content.
     */
    abstract fun getContentView(): View?


}
