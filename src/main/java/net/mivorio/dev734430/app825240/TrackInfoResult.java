package net.mivorio.dev734430.app825240;

/**
 * The tags of an audio file that the track info dialog shows; a tag that the file lacks is null.
 */
final class TrackInfoResult {
    String title;
    String artist;
    String album;
    String year;
}
