/*
 * Holds a lookup table from DayIndicatorView.ArrowMode ordinals to case numbers 1 to 5, filled by
 * the static initializer when the class is first initialized, so any reader sees the finished
 * table. For example, the slot at MODE_BOTH_ENABLED's ordinal holds 2. The array is sized by
 * ArrowMode.values(), so every constant has a slot, and a constant not listed keeps 0, Java's
 * default for int arrays.
 */
package galsatia.pgs.com.galsatia.features.journals.view.custom;

public final class DayIndicatorModeMap {

    // Maps DayIndicatorView.Mode ordinals to switch case indexes.
    public static final int[] $SwitchMap$galsatia$pgs$com$galsatia$features$journals$view$custom$DayIndicatorView$Mode = new int[DayIndicatorView.ArrowMode.values().length];

    static {
        $SwitchMap$galsatia$pgs$com$galsatia$features$journals$view$custom$DayIndicatorView$Mode[DayIndicatorView.ArrowMode.MODE_LEFT_DISABLED.ordinal()] = 1;
        $SwitchMap$galsatia$pgs$com$galsatia$features$journals$view$custom$DayIndicatorView$Mode[DayIndicatorView.ArrowMode.MODE_BOTH_ENABLED.ordinal()] = 2;
        $SwitchMap$galsatia$pgs$com$galsatia$features$journals$view$custom$DayIndicatorView$Mode[DayIndicatorView.ArrowMode.MODE_RIGHT_DISABLED.ordinal()] = 3;
        $SwitchMap$galsatia$pgs$com$galsatia$features$journals$view$custom$DayIndicatorView$Mode[DayIndicatorView.ArrowMode.MODE_BOTH_DISABLED.ordinal()] = 4;
        $SwitchMap$galsatia$pgs$com$galsatia$features$journals$view$custom$DayIndicatorView$Mode[DayIndicatorView.ArrowMode.MODE_HIDDEN.ordinal()] = 5;
    }

}
