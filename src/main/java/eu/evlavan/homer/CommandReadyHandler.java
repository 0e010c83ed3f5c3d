/*
 * Completion callback for a SOCKS connection opened to send one camera command. It stores the
 * socket and writer on the activity, writes the request for its path, and clears socksConnecting.
 */
package eu.evlavan.homer;

import com.miravel.socks.ReadyHandler;
import com.miravel.socks.SocksSocket;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Hands the ready socket and writer to the activity and writes the request for the path. When the
 * write throws IOException the writer is dropped, so the next command opens a new connection.
 */
final class CommandReadyHandler implements ReadyHandler {
   final CameraPreviewActivity activity;
   private final String path;

   CommandReadyHandler(CameraPreviewActivity activity, String path) {
      this.activity = activity;
      this.path = path;
   }

   @Override
   public final void onReady(SocksSocket socket, BufferedWriter writer) {
      // Both fields are set before writeRequest, which is given only the path.
      this.activity.writer = writer;
      this.activity.socksSocket = socket;

      try {
         this.activity.writeRequest(this.path);
      } catch (IOException e) {
         this.activity.writer = null;
      }

      // Cleared after both success and IOException, so the flag never stays set past this
      // callback.
      this.activity.socksConnecting = false;
   }
}
