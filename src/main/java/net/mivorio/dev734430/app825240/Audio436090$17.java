package net.mivorio.dev734430.app825240;

/**
 * Shows the track info dialog once metadata lookup completes.
 */
final class Audio436090$17 implements TrackInfoCallback {
    final Audio436090 audio;
    final AudioItem track;

    Audio436090$17(Audio436090 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        // Dialog 3 is closed before dialog 2 is shown with the details.
        this.audio.removeDialog(3);
        this.audio.clearLogoBitmap();
        this.audio.infoTitle = this.track.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (result != null) {
            this.audio.infoArtist = result.artist;
            this.audio.infoAlbum = result.album;
            this.audio.infoYear = result.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.track.description;
        this.audio.loadLogoBitmap();
        this.audio.showingTrackInfo = true;
        Audio436090.updateScreenOrientationForPopup(this.audio);
        this.audio.showDialog(2);
    }
}
