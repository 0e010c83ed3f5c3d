package eu.evlavan.homer.ui;

import android.view.View;
import android.widget.ImageView;

import com.miravel.wihome.R;

/**
 * Hides the syncing icon. It stays INVISIBLE, not GONE, so the icon keeps its layout space.
 */
final class HideSyncIconTask implements Runnable {
    final ConnectionsPresenter presenter;

    HideSyncIconTask(ConnectionsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        ((ImageView)this.presenter.activity.findViewById(R.id.syncingIcon)).setVisibility(View.INVISIBLE);
    }
}
