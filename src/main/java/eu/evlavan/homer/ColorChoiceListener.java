/*
 * Records a single-choice selection on the configuration view for ServerConfigurationActivity.
 * Nothing here dismisses the dialog or updates other state.
 */
package eu.evlavan.homer;

import android.view.View;

final class ColorChoiceListener implements android.content.DialogInterface.OnClickListener {
    final ServerConfigurationActivity activity;

    private final View configurationView;

    ColorChoiceListener(ServerConfigurationActivity activity, View view) {
        this.activity = activity;
        configurationView = view;
    }

    /**
     * Only records the chosen index as the view's tag, so anything holding the same view can read
     * it back with getTag.
     */
    public final void onClick(android.content.DialogInterface dialog, int which) {
        // which is the clicked item's index, boxed as Integer, so readers must cast getTag back to
        // Integer.
        configurationView.setTag(Integer.valueOf(which));
    }
}
