package eu.evlavan.homer.core;

import eu.evlavan.homer.ApiResult;
import eu.evlavan.homer.ServerRequest;

public interface EventSink {

    public void onRequestFailed(ServerRequest request);

	public void onSystemStatus(ApiResult result);

	/**
	 * What the args mean depends on the request type.
	 */
	public void onEvent(int type, Object... args);
}
