/*
 * Checks ChainPlayer, which plays a list of asset files one after another on a MediaPlayer it is
 * given. ShadowFdAssets replaces AssetManager.openFd so each asset opens a descriptor on an empty
 * temp file, counting opens and closes in static counters that chain resets before building each
 * ChainPlayer. RecordingPlayer stands in for the player: it only logs start times and keeps the
 * completion listener, and complete() fires that listener. A test thus ends each file by hand and
 * checks what the chain did within that call.
 */
package eu.fenteno.mogulib2.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A chain of asset files played on a player that only records what it is asked to do; the test
 * ends each file by calling the completion listener the chain set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPlayerTest.ShadowFdAssets.class)
public class ChainPlayerTest {

    /**
     * Hands out a descriptor on an empty file for any asset, as for one stored uncompressed, and
     * counts the descriptors opened and closed.
     */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class ShadowFdAssets extends ShadowArscAssetManager14 {
        /**
         * Static because Robolectric creates the shadow itself; chain() sets both back to zero
         * before each test.
         */
        static int opened;
        static int closed;

        @Implementation
        protected AssetFileDescriptor openFd(String fileName) throws IOException {
            // A fresh empty file for each call; deleteOnExit removes it when the JVM exits.
            File file = File.createTempFile("chain", ".wav");
            file.deleteOnExit();
            opened++;
            // Start 0 and length 0 match the empty file; the overridden close only counts, and
            // that count is what the open-descriptor assertion checks.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0) {
                @Override
                public void close() {
                    closed++;
                }
            };
        }
    }

    /** Records the start times; prepares and plays nothing. */
    static class RecordingPlayer extends MediaPlayer {
        final List<Long> starts = new ArrayList<>();
        OnCompletionListener listener;

        @Override
        public void setDataSource(FileDescriptor fd, long offset, long length) {
        }

        @Override
        public void prepare() {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void start() {
            // nanoTime stamps let the pause test measure the gap between files.
            starts.add(System.nanoTime());
        }

        @Override
        public void setOnCompletionListener(OnCompletionListener listener) {
            this.listener = listener;
        }

        void complete() {
            // Throws NullPointerException if the chain never set a listener.
            listener.onCompletion(this);
        }
    }

    private static ChainPlayer chain(RecordingPlayer player, String... files) {
        ShadowFdAssets.opened = 0;
        ShadowFdAssets.closed = 0;
        return new ChainPlayer(RuntimeEnvironment.getApplication().getAssets(), player, files);
    }

    @Test
    public void eachFileIsOpenedAndClosed() {
        RecordingPlayer player = new RecordingPlayer();
        final int[] done = {0};
        ChainPlayer chain = chain(player, "a.wav", "b.wav");
        chain.setOnCompletionListener(new OnPlayCompletionListener() {
            @Override
            public void onCompletion() {
                done[0]++;
            }
        });

        chain.play();
        // The first completion moves the chain on to b.wav; the second ends the chain and reaches
        // its own listener.
        player.complete();
        player.complete();
        assertEquals(2, player.starts.size());
        // The chain's listener runs once, after the last file, not after each file.
        assertEquals(1, done[0]);
        assertEquals(2, ShadowFdAssets.opened);
        assertEquals("descriptors left open", 2, ShadowFdAssets.closed);
    }

    @Test
    public void thePauseLiesBetweenTheFiles() {
        RecordingPlayer player = new RecordingPlayer();
        ChainPlayer chain = chain(player, "a.wav", "b.wav", "c.wav");
        // 300 ms, as the assertion below compares it: 300_000_000 ns.
        chain.setPauseTime(300);

        chain.play();
        for (int i = 1; i < 3; i++) {
            // end is taken just before the completion, and complete() must have started the next
            // file when it returns, so the gap from end to that start holds the whole pause: for i
            // = 1 from a.wav to b.wav, for i = 2 from b.wav to c.wav.
            long end = System.nanoTime();
            player.complete();
            assertEquals(i + 1, player.starts.size());
            assertTrue("no pause before file " + i, player.starts.get(i) - end >= 300_000_000L);
        }
    }
}
