/*
 * Handles the Yes button of the yes/no dialog: it sets currentValue to 1.0, checks Yes, unchecks
 * No, reports the change and refreshes the interaction time.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.ToggleButton;

import eu.evlavan.homer.core.CellValueListener;

final class YesClickListener implements View.OnClickListener {
    private final CellSetting cell;
    private final ToggleButton yesButton;
    private final ToggleButton noButton;
    private final CellValueListener changeListener;

    YesClickListener(CellSetting cell, ToggleButton yesButton, ToggleButton noButton, CellValueListener changeListener) {
        this.cell = cell;
        this.yesButton = yesButton;
        this.noButton = noButton;
        this.changeListener = changeListener;
    }

    @Override
    public void onClick(View v) {
        cell.currentValue = 1.0;
        // A ToggleButton flips itself on click, so both states are set explicitly; tapping Yes
        // while it is checked still leaves it checked.
        yesButton.setChecked(true);
        noButton.setChecked(false);
        changeListener.onValueChanged(cell);
        CellEditDialogs.lastInteractionTime = System.currentTimeMillis();
    }
}
