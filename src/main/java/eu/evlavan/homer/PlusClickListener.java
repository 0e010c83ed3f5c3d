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
        if (cell.rating < cell.longitude) {
            cell.rating = cell.rating + cell.altitude;

            if (cell.rating > cell.longitude) {
                cell.rating = cell.longitude;
            }

            String encoded = ValueCodec.encodeValue(cell.priority, cell.rating, cell.preset);
            valueText.setText(ValueCodec.formatValue(Integer.decode(encoded)));
            changeListener.onValueChanged(cell);
        }
        CellEditDialogs.lastInteractionTime = System.currentTimeMillis();
    }
}
