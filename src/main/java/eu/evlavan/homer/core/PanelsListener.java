/*
 * PanelsView implements these callbacks: onPanelsLoaded rebuilds its pages, onNoPanels clears
 * them, and onEventAcknowledged redraws.
 */
package eu.evlavan.homer.core;

public interface PanelsListener {

    public void onPanelsLoaded();

    public void onNoPanels();

    /**
     * A cell event the server acknowledged, separate from the panel list callbacks.
     */
    public void onEventAcknowledged();
}
