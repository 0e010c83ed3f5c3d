package eu.evlavan.homer.ui;

import android.widget.ImageView;

import com.miravel.wihome.R;

/**
 * Shows the syncing icon again. 0 is View.VISIBLE.
 */
final class ShowSyncIconTask implements Runnable {
    final ConnectionsPresenter presenter;

    ShowSyncIconTask(ConnectionsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        ((ImageView)this.presenter.activity.findViewById(R.id.syncingIcon)).setVisibility(0);
    }
}
