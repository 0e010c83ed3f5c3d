package eu.evlavan.homer.discovery;

import java.io.IOException;

/**
 * Closes the given instance off the caller's thread. An IOException is only printed.
 */
final class JmdnsCloser implements Runnable {

    private final b.a.a_2 jmdns;
    final MdnsDiscoverer owner;


    JmdnsCloser(MdnsDiscoverer discoverer, b.a.a_2 jmDNS) {

        this.owner = discoverer;
        this.jmdns = jmDNS;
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
