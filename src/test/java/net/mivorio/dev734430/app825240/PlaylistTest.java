/*
 * Checks Playlist's shuffle on six asset tracks. Advancing through the order visits every track
 * once, stepping back through it returns to the track that was current when shuffling began, and
 * in repeat-all mode previous wraps from the first track of the order to the last.
 */
package net.mivorio.dev734430.app825240;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Playlist's shuffle order for moving between tracks, and previous wrapping round in repeat all.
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
        // Each track uses its file name as its title and description as well.
        return new Playlist.PlaylistBuilder(id, id + "/list").addTracks(files, files, files, types).build();
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingWithTheCurrentOne() {
        Playlist p = playlist("a", 6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        do {
            played.add(p.currentIndex());
        } while (p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(6, played.size());
        int last = p.currentIndex();
        int back = 0;
        while (p.previous())
            back++;
        // Six tracks give five steps back. Ending on index 4 shows the order began with the track
        // that was current before shuffling.
        assertEquals(5, back);
        assertEquals(4, p.currentIndex());
        // In repeat all, previous wraps round from the first track of the order to the last.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(last, p.currentIndex());
    }
}
