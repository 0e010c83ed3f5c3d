/*
 * Polls once a second through SearchOnceTask until pollCount passes maxPolls, then calls
 * upnpClient.f and marks the scanner stopped.
 */
package eu.evlavan.homer.discovery;

import android.os.Handler;
import android.os.Message;

final class TickHandler extends Handler {

    final UpnpScanner owner;

    TickHandler(UpnpScanner scanner) {
        this.owner = scanner;
    }

    public final void scheduleTick() {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), 1000L);
    }

    @Override
    public final void handleMessage(Message msg) {
        // With maxPolls 9, ticks at pollCount 0 to 9 poll and the eleventh stops; a stopped
        // scanner never reschedules.
        if ((!owner.stopped) && (owner.pollCount > owner.maxPolls)) {
            owner.upnpClient.f();
            owner.stopped = true;
        } else if (!owner.stopped) {
            new Thread(new SearchOnceTask(owner)).start();
            owner.pollCount = (1 + owner.pollCount);
            owner.timer.scheduleTick();
        }
    }
}
