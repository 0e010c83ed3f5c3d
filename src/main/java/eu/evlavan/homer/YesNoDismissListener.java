/*
 * Unpins the cell whenever the yes/no dialog is dismissed, by OK or otherwise, undoing
 * showYesNoDialog's setPinned(true).
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class YesNoDismissListener implements DialogInterface.OnDismissListener {
    private final CellSetting cell;

    YesNoDismissListener(CellSetting cell) {
        this.cell = cell;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cell.setPinned(false);
    }
}
