/*
 * Unpins the cell whenever the plus/minus dialog is dismissed, by OK or otherwise, undoing
 * showPlusMinusDialog's setPinned(true).
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class PlusMinusDismissListener implements DialogInterface.OnDismissListener {
    private final CellSetting cell;

    PlusMinusDismissListener(CellSetting cell) {
        this.cell = cell;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cell.setPinned(false);
    }
}
