/*
 * Runnable that passes "upnp:rootdevice" to the scanner's upnpClient.a on whatever thread runs it.
 */
package eu.evlavan.homer.discovery;

final class SearchOnceTask implements Runnable {

    final UpnpScanner owner;

    SearchOnceTask(UpnpScanner scanner) {
        this.owner = scanner;
    }

    @Override
    public final void run() {
        this.owner.upnpClient.a("upnp:rootdevice");
    }
}
