/*
 * Writes the given InspirationHolder into an OverlayFragment's inspirationHolder field, storing
 * any value as is, null included.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.binding;

import galsatia.pgs.com.galsatia.components.holders.InspirationHolder;

public final class InspirationsHolderBinder {

    public static void bindInspirationHolder(
            OverlayFragment target,
            InspirationHolder inspirationHolder) {
        target.inspirationHolder = inspirationHolder;
    }
}
