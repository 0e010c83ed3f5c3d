package eu.evlavan.homer.discovery;

/**
 * A single upnp:rootdevice request, run on a fresh thread each tick.
 */
final class SearchOnceTask implements Runnable {

    final UpnpScanner owner;

    SearchOnceTask(UpnpScanner paramUpnpScanner) {
        this.owner = paramUpnpScanner;
    }

    @Override
    public final void run() {
        this.owner.upnpClient.a("upnp:rootdevice");
    }
}
