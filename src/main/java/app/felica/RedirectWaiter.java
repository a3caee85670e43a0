package app.felica;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.FelicaEventListener;

import java.util.Arrays;

import app.autocharge.InterruptedFlowException;
import waon.app.App;

/**
 * Two roles, set up by WaonTransaction.runRedirectRequest. The launcher (lock null, target the
 * waiter) starts the FSC session at the center's URL and returns without waiting. The waiter
 * (target the IcCardResult, lock the caller's wait lock) listens to the session and completes the
 * result under that lock. Without an FSC the result fails at once with code -1.
 */
public final class RedirectWaiter implements FelicaEventListener {
   public Object target;
   public Object lock;
   private byte[] expected;

   public final void start(String url, byte[] expectedData) {
      // start runs on the launcher. Expected data and callbacks belong to the waiter.
      RedirectWaiter waiter = (RedirectWaiter) target;
      waiter.expected = expectedData;
      FSC fsc;
      // Waits once for the binding, as App.getFelica does.
      synchronized (App.fscLock) {
         if (App.fsc == null) {
            try {
               // The binding waits at most 500 ms, once. An interrupt ends the flow through
               // InterruptedFlowException, and a still-missing FSC completes with -1.
               App.fscLock.wait(500L);
            } catch (InterruptedException e) {
               throw new InterruptedFlowException();
            }
         }
         fsc = App.fsc;
      }
      if (fsc == null) {
         waiter.complete(-1, false);
         return;
      }
      // Returns at once. finished or errorOccurred reach the waiter later.
      fsc.start(url, waiter);
   }

   /** The session ended; when the center sent the image it expects, the card must now hold it. */
   @Override
   public final void finished() {
      if (expected != null) {
         byte[][] blocks = FelicaCard.readAllBlocks();
         // A missing row makes concatAll give null, so any unread block counts as a mismatch with
         // code 1.
         if (blocks == null || !Arrays.equals(InputValidator.concatAll(blocks), expected)) {
            complete(1, false);
            return;
         }
      }
      complete(0, true);
   }

   @Override
   public final void errorOccurred(int id, String message) {
      complete(id, false);
   }

   private void complete(int code, boolean success) {
      // The result is written under the lock the caller waits on, so the fields are visible to it
      // after the notify.
      synchronized (lock) {
         if (!success) {
            WaonTransaction.setErrorMessageByCode(-2);
         }
         IcCardResult result = (IcCardResult) target;
         result.code = code;
         result.success = success;
         result.done = true;
         lock.notify();
      }
   }
}
