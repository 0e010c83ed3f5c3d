/*
 * Runnable, posted on the UI thread by ConnectionsPresenter.stop, that undoes the hiding done by
 * HideSyncIconTask.
 */
package eu.evlavan.homer.ui;

import android.view.View;
import android.widget.ImageView;

import com.miravel.wihome.R;

/**
 * Shows the syncing icon again.
 */
final class ShowSyncIconTask implements Runnable {
    final ConnectionsPresenter presenter;

    ShowSyncIconTask(ConnectionsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        ((ImageView)this.presenter.activity.findViewById(R.id.syncingIcon)).setVisibility(View.VISIBLE);
    }
}
