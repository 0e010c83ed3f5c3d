/*
 * Refreshes the settings adapter through the parent runnable's activity; LoadCloudSettingRunnable
 * posts it to the UI thread after the registration check.
 */
package eu.evlavan.homer;

final class NotifyAdapterRunnable implements Runnable {

	NotifyAdapterRunnable(LoadCloudSettingRunnable xiParent) {
		parent = xiParent;
	}

	@Override
	public final void run() {
		parent.activity.adapter.notifyDataSetChanged();
	}

	final LoadCloudSettingRunnable parent;
}
