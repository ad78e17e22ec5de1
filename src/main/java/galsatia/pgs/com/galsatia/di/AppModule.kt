/*
 * Provides the inspiration and reference-history objects as plain factory methods. Every call
 * constructs a new instance. The interactor is built from a holder and an InspirationManager that
 * the caller passes in, typically the results of the two methods below it.
 */
package galsatia.pgs.com.galsatia.di

import android.content.Context
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService
import galsatia.pgs.com.galsatia.features.inspirations.InspirationInteractor
import galsatia.pgs.com.galsatia.itinerary.InspirationManager

class AppModule(val context: Context) {

    /**
     * Uses the context passed as an argument, not the module's own context field.
     */
    fun provideReferenceHistoryService(context: Context): ReferenceHistoryService = ReferenceHistoryService(context)

    fun provideInspirationsPresenter(inspirationHolder: InspirationHolder,
                                              inspirationObservables: InspirationManager
    ): InspirationInteractor = InspirationInteractor(inspirationHolder, inspirationObservables)

    fun provideInspirationHolder(): InspirationHolder = InspirationHolder()

    fun provideInspirationObservables(): InspirationManager = InspirationManager()

}
