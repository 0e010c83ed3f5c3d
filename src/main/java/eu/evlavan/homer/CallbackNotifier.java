/*
 * Runs on the UI thread through notifyResult and hands a finished request to the manager's
 * listener, doing nothing while none is set.
 */
package eu.evlavan.homer;

final class CallbackNotifier implements Runnable
{
	final RequestManager owner;
	private final ServerRequest request;
	
	CallbackNotifier(final RequestManager owner, final ServerRequest request)
	{
		this.owner = owner;
		this.request = request;
	}
	
	public final void run()
	{
		if (owner.callback != null)
			owner.callback.onRequestDone(request);
	}
}
