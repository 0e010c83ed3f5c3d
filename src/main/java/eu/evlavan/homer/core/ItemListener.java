package eu.evlavan.homer.core;

import eu.evlavan.homer.CellSetting;

/**
 * Callbacks for a cell setting item.
 */
public interface ItemListener {

    /**
     * Both callbacks receive the affected setting. Selection and change are reported separately.
     */
    public void onItemAdded(CellSetting item);

    public void onItemRemoved(CellSetting item);
}
