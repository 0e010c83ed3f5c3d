/*
 * Background loop that drains the manager's queue one request at a time, sleeping for each
 * request's delay before fetching it and polling every 10 ms.
 */
package eu.evlavan.homer;

public final class RequestWorker extends Thread
{
	private final RequestManager owner;

	public RequestWorker(RequestManager manager)
	{
		this.owner = manager;
	}

	// 1 while the worker loop runs, 2 once it was asked to stop
	volatile int running = 2;

	public final void requestStop()
	{
		this.running = 2;
	}

	public final void run()
	{
		while (running == 1)
		{
			if (owner.getQueue().size() > 0)
			{
				ServerRequest req = owner.pollRequest();
				if (req.getDelay() > 0)
				{
					try
					{
						Thread.sleep(req.getDelay());
					}
					catch (InterruptedException e)
					{

					}
				}

				req.setResponse(owner.fetch(req));
				owner.notifyResult(req);
			}

			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Marks the loop as running before the thread begins; the field starts at 2, so run would
	 * otherwise exit at once.
	 */
	public final void start()
	{
		running = 1;
		if (!isAlive())
			super.start();
	}
}
