/*
 * Handles the plus button of the plus/minus dialog: it raises currentValue by one step, never
 * above the maximum, redraws the label and reports the change.
 */
package eu.evlavan.homer;

import android.view.View;
import android.widget.TextView;

import eu.evlavan.homer.core.CellValueListener;

final class PlusClickListener implements View.OnClickListener {
    private final CellSetting cell;
    private final TextView valueText;
    private final CellValueListener changeListener;

    PlusClickListener(CellSetting cell, TextView valueText, CellValueListener changeListener) {
        this.cell = cell;
        this.valueText = valueText;
        this.changeListener = changeListener;
    }

    @Override
    public void onClick(View v) {
        // At the maximum, nothing changes and no callback runs, but the interaction time is still
        // refreshed.
        if (cell.currentValue < cell.maximum) {
            // Example: 29.8 with step 0.5 gives 30.3, which the next check lowers to the maximum
            // of 30.0.
            cell.currentValue = cell.currentValue + cell.step;

            if (cell.currentValue > cell.maximum) {
                cell.currentValue = cell.maximum;
            }

            String encoded = ValueCodec.encodeValue(cell.displayValue, cell.currentValue, cell.preset);
            // The encoded string must be an integer literal that Integer.decode accepts, or a
            // NumberFormatException escapes the click.
            valueText.setText(ValueCodec.formatValue(Integer.decode(encoded)));
            changeListener.onValueChanged(cell);
        }
        CellEditDialogs.lastInteractionTime = System.currentTimeMillis();
    }
}
