package eu.evlavan.homer.core;

import eu.evlavan.homer.ApiResult;
import eu.evlavan.homer.ServerRequest;

public interface EventSink {

    public void onRequest(ServerRequest event);

	public void onResult(ApiResult feedback);

	/**
	 * What the args mean depends on eventId.
	 */
	public void onEvent(int eventId, Object... args);
}
