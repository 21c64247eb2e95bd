package net.mivorio.dev734430.app825240;

/**
 * Callback for a metadata fetch on one item; errors only record the response, success shows track
 * info for that item.
 */
final class Audio436051$16 implements MetadataFetchTask.FileChooserCallback {
   final Audio436051 this$0;
   final AudioItem val$item;

   Audio436051$16(Audio436051 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int code) {
      // only these error codes keep the response that could not be handled
      if(code != -3 && code != -1) {
         return;
      }
      // Kept so the last unhandled response can be looked at later; other codes leave the previous
      // value in place.
      this.this$0.lastBadHtml = html;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }
}
