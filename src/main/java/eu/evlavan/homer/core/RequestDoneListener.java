/*
 * Callback that fires once per finished server request, carrying the request object itself.
 */
package eu.evlavan.homer.core;

import eu.evlavan.homer.ServerRequest;

public interface RequestDoneListener {

    /**
     * Each finished request arrives as a ServerRequest holding its Result.
     */
    public void onRequestDone(ServerRequest request);
}
