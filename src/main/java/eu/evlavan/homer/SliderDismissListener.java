/*
 * Unpins the cell whenever the slider dialog is dismissed, by OK or otherwise, undoing
 * showSliderDialog's setPinned(true).
 */
package eu.evlavan.homer;

import android.content.DialogInterface;

final class SliderDismissListener implements DialogInterface.OnDismissListener {
    private final CellSetting cell;

    SliderDismissListener(CellSetting cell) {
        this.cell = cell;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cell.setPinned(false);
    }
}
