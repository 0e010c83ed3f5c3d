/*
 * Commits the yes/no edit: OK calls onValueCommitted with the cell, whose currentValue the last
 * Yes or No press set; unpinning is left to the dismiss listener.
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

import eu.evlavan.homer.core.CellValueListener;

final class YesNoOkListener implements DialogInterface.OnClickListener {
    private final CellValueListener changeListener;
    private final CellSetting cell;

    YesNoOkListener(CellValueListener changeListener, CellSetting cell) {
        this.changeListener = changeListener;
        this.cell = cell;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        changeListener.onValueCommitted(cell);
    }
}
