/*
 * Static setters that hand an InspirationsActivity its inspiration holder and its interactor by
 * writing the activity's fields directly. Neither returns anything or checks its argument, so a
 * null argument leaves that field null.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.activity;

import galsatia.pgs.com.galsatia.components.holders.InspirationHolder;
import galsatia.pgs.com.galsatia.features.inspirations.InspirationInteractor;

public final class InspirationsActivityInjector {
    public static void injectInspirationHolder(InspirationsActivity target, InspirationHolder inspirationHolder) {
        target.mInspirationHolder = inspirationHolder;
    }

    public static void injectInspirationInteractor(InspirationsActivity target, InspirationInteractor inspirationInteractor) {
        target.mInspirationInteractor = inspirationInteractor;
    }
}
