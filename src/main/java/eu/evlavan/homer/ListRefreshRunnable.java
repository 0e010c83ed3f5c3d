/*
 * Tells the list adapter its data changed, so rows are rebuilt from the activity's current email,
 * password and servers.
 */
package eu.evlavan.homer;

final class ListRefreshRunnable implements Runnable {
	
	ListRefreshRunnable(ServerCloudListActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
    	activity.adapter.notifyDataSetChanged();
    }

	final ServerCloudListActivity activity;
}
