package net.mivorio.dev734430.app825240;

/**
 * Fills the track info fields from a lookup result and then shows the track info dialog.
 */
final class Audio436051$17 implements TrackInfoCallback {
   final Audio436051 this$0;
   final AudioItem val$item;

   Audio436051$17(Audio436051 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackInfoResult result) {
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoItem = null;
      // The progress dialog is removed first so it never stays under the info dialog.
      this.this$0.removeDialog(3);
      this.this$0.stopTimeBlink();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(result != null) {
         this.this$0.trackInfoArtist = result.artist;
         this.this$0.trackInfoAlbum = result.album;
         this.this$0.trackInfoYear = result.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Cleared so no earlier stream text shows for this item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.hideRefreshProgress();
      this.this$0.showDialog(2);
   }
}
