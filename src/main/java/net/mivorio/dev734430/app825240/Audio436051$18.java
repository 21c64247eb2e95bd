package net.mivorio.dev734430.app825240;

/**
 * Fallback that shows the track info dialog with only the item's own title and description.
 */
final class Audio436051$18 implements Runnable {
   final Audio436051 this$0;
   final AudioItem val$item;

   Audio436051$18(Audio436051 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.stopTimeBlink();
      this.this$0.hideRefreshProgress();
      this.this$0.trackInfoTitle = this.val$item.title;
      // Blank, not left over, so fields from a previous item never appear.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
