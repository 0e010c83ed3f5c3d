/*
 * Builds the modal dialogs that edit a cell's value, plus a password prompt for the server. Each
 * value dialog decodes the cell's displayValue into initialValue and currentValue, then attaches
 * listener objects. Those listeners change currentValue and report each change through
 * CellValueListener.onValueChanged. Pressing OK reports onValueCommitted. While a value dialog is
 * open the cell is pinned, and a dismiss listener unpins it. The static fields are state shared
 * with the listeners: they refresh lastInteractionTime on every interaction, and
 * SliderSeekListener reads and writes snapFromMaximum.
 */
package eu.evlavan.homer;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miravel.wihome.R;

import eu.evlavan.homer.core.CellValueListener;
import eu.evlavan.homer.core.PasswordListener;

public final class CellEditDialogs {
    /**
     * Holds the value dialog most recently shown; each show overwrites it and nothing here clears
     * it.
     */
    public static AlertDialog activeDialog = null;
    /**
     * Wall-clock milliseconds of the last open or edit, written here and by the click and seek
     * listeners.
     */
    public static long lastInteractionTime = 0;
    /**
     * When true, SliderSeekListener counts the step grid back from the slider's maximum instead of
     * from zero; it is set here only, and SliderSeekListener clears it when the slider reaches
     * zero.
     */
    static boolean snapFromMaximum = false;

    public static void showPasswordDialog(Context context, PasswordListener callback) {

        View passwordView = LayoutInflater.from(context).inflate(
                R.layout.passworddialog, null);

        // hide checkbox savePassword
        View passCheckBox = passwordView.findViewById(R.id.savePassword);
        passCheckBox.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.enterPasswordToServer);
        builder.setView(passwordView);
        builder.setNegativeButton(R.string.cancel, new PasswordCancelListener(callback));
        builder.setPositiveButton(R.string.ok, new PasswordOkListener(passwordView, callback));
        // Without cancel, back or an outside touch can't close the prompt, so it ends through OK
        // or Cancel and their PasswordListener callbacks.
        builder.setCancelable(false);
        builder.show();
    }

    public static void showPlusMinusDialog(Context context, CellSetting cell,
                                           CellValueListener callback) {

        // Both start from the same decoded value; initialValue keeps the value the dialog opened
        // with while the buttons move currentValue.
        cell.initialValue = ValueCodec.decodeScaled(cell.displayValue);
        cell.currentValue = ValueCodec.decodeScaled(cell.displayValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View valueView = LayoutInflater.from(context).inflate(
                R.layout.plusminusdialog, null);
        TextView cellValueText = (TextView) valueView.findViewById(R.id.cellValue);

        // The label starts from the raw displayValue; the buttons later re-encode currentValue to
        // redraw it.
        cellValueText.setText(ValueCodec.formatValue(cell.displayValue));

        valueView.findViewById(R.id.buttonMinus).setOnClickListener(
                new MinusClickListener(cell, cellValueText, callback));
        valueView.findViewById(R.id.buttonPlus).setOnClickListener(
                new PlusClickListener(cell, cellValueText, callback));

        if (cell.description.length() > 0) {
            builder.setTitle(cell.description);
        } else {
            builder.setTitle(R.string.cellSetNewValue);
        }

        builder.setView(valueView);
        builder.setPositiveButton(R.string.ok, new PlusMinusOkListener(callback, cell));

        // The timestamp is taken before showing, and the cell is pinned only once the dialog
        // exists; the dismiss listener then undoes the pin however the dialog closes.
        lastInteractionTime = System.currentTimeMillis();
        activeDialog = builder.show();
        cell.setPinned(true);
        activeDialog.setOnDismissListener(new PlusMinusDismissListener(cell));
    }

    public static void showSliderDialog(Context context, CellSetting cell,
                                        CellValueListener callback) {

        cell.initialValue = ValueCodec.decodeScaled(cell.displayValue);
        cell.currentValue = ValueCodec.decodeScaled(cell.displayValue);

        // Clamping keeps the derived slider progress inside 0..max; only currentValue is clamped,
        // and the label still shows the unclamped displayValue.
        if (cell.currentValue < cell.minimum) {
            cell.currentValue = cell.minimum;
        } else if (cell.currentValue > cell.maximum) {
            cell.currentValue = cell.maximum;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View sliderView = LayoutInflater.from(context).inflate(R.layout.sliderdialog, null);
        TextView cellValueText = (TextView) sliderView.findViewById(R.id.cellValue);

        cellValueText.setText(ValueCodec.formatValue(cell.displayValue));

        SeekBar sliderBar = (SeekBar) sliderView.findViewById(R.id.seekBar);

        // the slider works in tenths of the value range
        sliderBar.setMax((int) (cell.maximum * 10 - cell.minimum * 10));
        // The seek listener isn't attached yet, so neither setProgress call reports a change or
        // snaps the position.
        sliderBar.setProgress(0);
        // Example: currentValue 21.5 with minimum 5.0 gives progress 215 - 50 = 165.
        sliderBar.setProgress((int) (cell.currentValue * 10 - cell.minimum * 10));

        // With step 0.5 the grid is 5: progress 165 is on the grid, but 163 leaves a remainder of
        // 3 and switches snapping to the maximum end. The first test avoids a modulo by zero when
        // step*10 truncates below 1.
        if ((int) (cell.step * 10) > 0 && (sliderBar.getProgress() % (int) (cell.step * 10)) > 0) {
            snapFromMaximum = true;
        }

        sliderBar.setOnSeekBarChangeListener(
                new SliderSeekListener(cell, cellValueText, callback));

        if (cell.description.length() > 0) {
            builder.setTitle(cell.description);
        } else {
            builder.setTitle(R.string.cellSetNewValue);
        }

        builder.setView(sliderView);

        builder.setPositiveButton(R.string.ok, new SliderOkListener(callback, cell));

        lastInteractionTime = System.currentTimeMillis();
        activeDialog = builder.show();
        cell.setPinned(true);
        activeDialog.setOnDismissListener(new SliderDismissListener(cell));
    }

    public static void showYesNoDialog(Context context, CellSetting cell, CellValueListener callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View yesnoView = LayoutInflater.from(context).inflate(
                R.layout.yesnodialog, null);

        final ToggleButton toggleNo = (ToggleButton) yesnoView.findViewById(R.id.buttonNo);
        final ToggleButton toggleYes = (ToggleButton) yesnoView.findViewById(R.id.buttonYes);

        double realValue = ValueCodec.decodeRaw(cell.displayValue);

        // When minimum and maximum differ, Yes means the raw value lies above minimum*10. When
        // they are equal, only the lowest bit of displayValue decides, so an odd value shows Yes.
        if (cell.minimum != cell.maximum) {
            if (realValue <= (cell.minimum * 10)) {
                toggleYes.setChecked(false);
                toggleNo.setChecked(true);
            } else {
                toggleYes.setChecked(true);
                toggleNo.setChecked(false);
            }
        } else {
            if ((cell.displayValue & 1) == 1) {
                toggleYes.setChecked(true);
                toggleNo.setChecked(false);
            } else {
                toggleYes.setChecked(false);
                toggleNo.setChecked(true);
            }
        }

        // Each toggle listener gets both buttons so it can uncheck the other one, which keeps
        // exactly one checked.
        toggleNo.setOnClickListener(
                new NoClickListener(cell, toggleNo, toggleYes, callback));
        toggleYes.setOnClickListener(
                new YesClickListener(cell, toggleYes, toggleNo, callback));

        if (cell.description.length() > 0) {
            builder.setTitle(cell.description);
        } else {
            builder.setTitle(R.string.cellSetNewValue);
        }

        builder.setView(yesnoView);

        builder.setPositiveButton(R.string.ok, new YesNoOkListener(callback, cell));

        lastInteractionTime = System.currentTimeMillis();
        activeDialog = builder.show();
        cell.setPinned(true);
        activeDialog.setOnDismissListener(new YesNoDismissListener(cell));
    }
}
