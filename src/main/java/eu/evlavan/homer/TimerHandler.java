/*
 * Android handler behind the controller's polling loop. scheduleTick removes queued tick messages
 * before posting, so at most one is pending, and each delivered message calls tick on the owner.
 */
package eu.evlavan.homer;

import android.os.Handler;
import android.os.Message;

final class TimerHandler extends Handler {
   final DialController owner;

   private TimerHandler(DialController owner) {
      super();
      this.owner = owner;
   }

   TimerHandler(DialController owner, byte unused) {
      this(owner);
   }

   public final void scheduleTick(long delayMs) {
      this.removeMessages(0);
      this.sendMessageDelayed(this.obtainMessage(0), delayMs);
   }

   @Override
   public final void handleMessage(Message message) {
      this.owner.tick();
   }
}
