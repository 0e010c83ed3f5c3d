/*
 * Handles the No button of the yes/no dialog: it sets currentValue to 2.0, checks No, unchecks
 * Yes, reports the change and refreshes the interaction time.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.ToggleButton;

import eu.evlavan.homer.core.CellValueListener;

final class NoClickListener implements View.OnClickListener {
    private final CellSetting cell;
    private final ToggleButton noButton;
    private final ToggleButton yesButton;
    private final CellValueListener changeListener;

    NoClickListener(CellSetting cell, ToggleButton noButton, ToggleButton yesButton, CellValueListener changeListener) {
        this.cell = cell;
        this.noButton = noButton;
        this.yesButton = yesButton;
        this.changeListener = changeListener;
    }

    @Override
    public void onClick(View v) {
        cell.currentValue = 2.0;
        // A ToggleButton flips itself on click, so both states are set explicitly; tapping No
        // while it is checked still leaves it checked.
        noButton.setChecked(true);
        yesButton.setChecked(false);
        changeListener.onValueChanged(cell);
        CellEditDialogs.lastInteractionTime = System.currentTimeMillis();
    }
}
