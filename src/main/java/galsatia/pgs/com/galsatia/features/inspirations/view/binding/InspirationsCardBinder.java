/*
 * Assigns the given InspirationHolder straight into an InspirationOverlayFragment's
 * inspirationHolder field, with no null check and no return value.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.binding;

import galsatia.pgs.com.galsatia.components.holders.InspirationHolder;

public final class InspirationsCardBinder {

    public static void bindInspirationHolder(
            InspirationOverlayFragment target,
            InspirationHolder inspirationHolder) {
        target.inspirationHolder = inspirationHolder;
    }
}
