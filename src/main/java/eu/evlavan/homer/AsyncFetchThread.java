/*
 * Fetches one request on its own thread, stores the result on it, then has the manager post the UI
 * callback.
 */
package eu.evlavan.homer;

final class AsyncFetchThread extends Thread
{
	final RequestManager owner;
	private final ServerRequest request;

	public AsyncFetchThread(final RequestManager owner, final ServerRequest request)
	{
		super();

		this.owner = owner;
		this.request = request;
	}

	public final void run()
	{
		request.setResponse(owner.fetch(request));
		owner.notifyResult(request);
	}
}
