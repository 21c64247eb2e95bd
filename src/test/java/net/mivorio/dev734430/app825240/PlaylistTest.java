package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Playlist's rules for moving between tracks: repeat off, one and all, shuffle, and matching.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, id + "/list").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", 3);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.ERROR));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingWithTheCurrentOne() {
        Playlist p = playlist("a", 6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        assertTrue(p.sameTracks(p));
        assertFalse(p.sameTracks(playlist("a", 5)));
        Set<Integer> played = new HashSet<>();
        do {
            played.add(p.currentIndex());
        } while (p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(6, played.size());
        int back = 0;
        while (p.previous())
            back++;
        assertEquals(5, back);
        assertEquals(4, p.currentIndex());
        p.shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        assertTrue(p.sameTracks(playlist("b", 6)));
        assertTrue(p.matches(playlist("a", 2)) && !p.matches(playlist("b", 6)) && !p.matches(null));
        assertTrue(p.sameAs(playlist("a", 6)) && !p.sameAs(playlist("a", 5)));
        assertEquals(3, p.indexOfUri("track3.ogg"));
        assertEquals(-1, p.indexOfUri("none.ogg"));
    }
}
