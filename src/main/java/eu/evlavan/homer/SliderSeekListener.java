/*
 * Keeps the slider on the cell's step grid and turns its position into currentValue. Each change
 * snaps progress to a multiple of step*10, counted from zero, or from the maximum when
 * snapFromMaximum is set. It then writes the snapped progress back and reports only a value that
 * differs from the current one.
 */
package eu.evlavan.homer;

import android.widget.SeekBar;
import android.widget.TextView;

import eu.evlavan.homer.core.CellValueListener;

final class SliderSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final CellSetting cell;
    private final TextView valueText;
    private final CellValueListener changeListener;

    SliderSeekListener(CellSetting cell, TextView valueText, CellValueListener changeListener) {
        this.cell = cell;
        this.valueText = valueText;
        this.changeListener = changeListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reaching an end chooses which end the grid is counted from; positions in between keep
        // the last choice.
        if (progress == 0) {
            CellEditDialogs.snapFromMaximum = false;
        } else if (progress == seekBar.getMax()) {
            CellEditDialogs.snapFromMaximum = true;
        }

        // snap to the step grid, counted from the minimum or from the maximum end
        int newProgress;
        if (!CellEditDialogs.snapFromMaximum) {
            // Example: step 0.5 gives a grid of 5, so progress 163 becomes round(32.6) * 5 = 165.
            newProgress = (int) ((Math.round((double) progress / (cell.step * 10)))
                    * cell.step * 10);
        } else {
            // Example: maximum 253 and progress 200 give round(53 / 5) * 5 = 55 from the top, so
            // progress 198.
            newProgress = (int) ((Math.round((double) (seekBar.getMax() - progress) / (cell.step * 10)))
                    * cell.step * 10);
            newProgress = seekBar.getMax() - newProgress;
        }
        if (newProgress < 0) {
            newProgress = 0;
        } else if (newProgress > seekBar.getMax()) {
            newProgress = seekBar.getMax();
        }

        // A changed progress re-enters this method with an on-grid value, which snaps to itself;
        // an unchanged one triggers no callback.
        seekBar.setProgress(newProgress);

        // Example: minimum 5.0 and progress 165 give 5.0 + 16.5 = 21.5.
        double newValue = (cell.minimum + ((double) newProgress / 10));
        // The tolerance stops the re-entrant call, and moves that snap to the same value, from
        // reporting again.
        if (Math.abs(newValue - cell.currentValue) < 0.0001) {
            return;
        }

        cell.currentValue = newValue;
        String encoded = ValueCodec.encodeValue(cell.displayValue, cell.currentValue, cell.preset);
        valueText.setText(ValueCodec.formatValue(Integer.decode(encoded)));
        changeListener.onValueChanged(cell);
        CellEditDialogs.lastInteractionTime = System.currentTimeMillis();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
