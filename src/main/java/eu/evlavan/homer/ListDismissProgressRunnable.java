package eu.evlavan.homer;

final class ListDismissProgressRunnable implements Runnable {
	
	ListDismissProgressRunnable(ServerCloudListActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
		// With no progress dialog, this skips both the dismiss and the login prompt.
		if(activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.showLogin();
		}
    }

    final ServerCloudListActivity activity;
}
