/*
 * Commits the slider edit: OK calls onValueCommitted with the cell, whose currentValue holds the
 * last snapped position; unpinning is left to the dismiss listener.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

import eu.evlavan.homer.core.CellValueListener;

final class SliderOkListener implements DialogInterface.OnClickListener {
    private final CellValueListener changeListener;
    private final CellSetting cell;

    SliderOkListener(CellValueListener changeListener, CellSetting cell) {
        this.changeListener = changeListener;
        this.cell = cell;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        changeListener.onValueCommitted(cell);
    }
}
