package net.mivorio.dev734430.app825240;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports that no track info could be obtained.
 */
final class Audio436051$19 implements Runnable {
   final Audio436051 this$0;

   Audio436051$19(Audio436051 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The duration argument 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
