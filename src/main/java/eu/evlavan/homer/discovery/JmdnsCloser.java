/*
 * Closes a JmDNS instance off the calling thread; MdnsDiscoverer.stop runs it on a new thread
 * after detaching its listener.
 */
package eu.evlavan.homer.discovery;

import java.io.IOException;

final class JmdnsCloser implements Runnable {

    private final javax.jmdns.JmDNS jmdns;
    final MdnsDiscoverer owner;


    JmdnsCloser(MdnsDiscoverer discoverer, javax.jmdns.JmDNS jmdns) {

        this.owner = discoverer;
        this.jmdns = jmdns;
    }

    @Override
    public final void run() {
        try {
            jmdns.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
