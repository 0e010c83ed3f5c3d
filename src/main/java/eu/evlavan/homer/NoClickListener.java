package eu.evlavan.homer;

import android.view.View;
import android.widget.ToggleButton;

import eu.evlavan.homer.core.ItemListener;

final class NoClickListener implements View.OnClickListener {
    private final CellSetting cell;
    private final ToggleButton noButton;
    private final ToggleButton yesButton;
    private final ItemListener changeListener;

    NoClickListener(CellSetting cell, ToggleButton noButton, ToggleButton yesButton, ItemListener changeListener) {
        this.cell = cell;
        this.noButton = noButton;
        this.yesButton = yesButton;
        this.changeListener = changeListener;
    }

    @Override
    public void onClick(View v) {
        cell.currentValue = 2.0;
        noButton.setChecked(true);
        yesButton.setChecked(false);
        changeListener.onItemRemoved(cell);
        CellEditDialogs.lastInteractionTime = System.currentTimeMillis();
    }
}
