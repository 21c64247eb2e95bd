package net.mivorio.dev734430.app825240;

/**
 * Shows the track info dialog with only the title and description, leaving every looked-up field
 * empty.
 */
final class Audio436090$18 implements Runnable {
    final Audio436090 audio;
    final AudioItem track;

    Audio436090$18(Audio436090 audio, AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearLogoBitmap();
        // The orientation is set here before the fields are filled, whereas the lookup callback
        // sets it just before showing the dialog.
        Audio436090.updateScreenOrientationForPopup(this.audio);
        this.audio.infoTitle = this.track.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.track.description;
        this.audio.loadLogoBitmap();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
