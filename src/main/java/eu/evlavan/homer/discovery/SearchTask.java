/*
 * Runs on its own thread at scanner start: calls upnpClient.e once, then passes "upnp:rootdevice"
 * to upnpClient.a twice.
 */
package eu.evlavan.homer.discovery;

final class SearchTask implements Runnable {

    final UpnpScanner owner;

    SearchTask(UpnpScanner scanner) {
        this.owner = scanner;
    }

    @Override
    public final void run() {
        owner.upnpClient.e();
        int i = 2;
        while (i > 0) {
            owner.upnpClient.a("upnp:rootdevice");
            i--;
        }
    }
}
