package eu.evlavan.homer.ui;

import android.widget.ImageView;

import com.miravel.wihome.R;

/**
 * Hides the syncing icon. 4 is View.INVISIBLE, so the icon keeps its layout space.
 */
final class HideSyncIconTask implements Runnable {
    final ConnectionsPresenter presenter;

    HideSyncIconTask(ConnectionsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        ((ImageView)this.presenter.activity.findViewById(R.id.syncingIcon)).setVisibility(4);
    }
}
