/*
 * PanelsView implements these callbacks. It sends a committed value as final and a changed value
 * as live through DialController.sendCellValue.
 */
package eu.evlavan.homer.core;

import eu.evlavan.homer.CellSetting;

/**
 * Callbacks for a cell setting item.
 */
public interface CellValueListener {

    /**
     * Both callbacks receive the affected setting. The final value and a live change come separately.
     */
    public void onValueCommitted(CellSetting item);

    public void onValueChanged(CellSetting item);
}
