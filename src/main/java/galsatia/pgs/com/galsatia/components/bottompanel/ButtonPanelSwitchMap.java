package galsatia.pgs.com.galsatia.components.bottompanel;

/**
 * Maps each ButtonPanel.ButtonState to a switch case number; index 0 stays unused so an unmapped
 * state reads as 0.
 */
public final class ButtonPanelSwitchMap {

    // Case index for each button state, looked up by the state's ordinal
    public static final int[] BUTTON_STATES = new int[ButtonPanel.ButtonState.values().length];

    static {
        // Array slots follow enum ordinals, so reordering or adding states needs these entries
        // updated to match.
        BUTTON_STATES[ButtonPanel.ButtonState.Enabled.ordinal()] = 1;
        BUTTON_STATES[ButtonPanel.ButtonState.Disabled.ordinal()] = 2;
        BUTTON_STATES[ButtonPanel.ButtonState.Refresh.ordinal()] = 3;
        BUTTON_STATES[ButtonPanel.ButtonState.SpinningProgress.ordinal()] = 4;
        BUTTON_STATES[ButtonPanel.ButtonState.PercentageProgress.ordinal()] = 5;
    }
}
