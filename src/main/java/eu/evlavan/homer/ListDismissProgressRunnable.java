package eu.evlavan.homer;

final class ListDismissProgressRunnable implements Runnable {
	
	ListDismissProgressRunnable(ServerCloudListActivity xiActivity) {
		activity = xiActivity;
	}

	@Override
    public final void run() {
		// With no progress dialog, this skips both the dismiss and the clearing of the field.
		if(activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			ServerCloudListActivity.clearProgressDialog(activity);
		}
    }

    final ServerCloudListActivity activity;
}
