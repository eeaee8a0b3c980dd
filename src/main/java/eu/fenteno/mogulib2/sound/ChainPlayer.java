package eu.fenteno.mogulib2.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import eu.fenteno.mogulib2.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which plays a set of audio files in a chain.
 */
public class ChainPlayer {

    /**
     * log tag
     */
    private final static String TAG = "ChainPlayer";

    /**
     * Wrapper around the listener given to setOnCompletionListener; stays null until a non-null
     * listener is set.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private long pauseTime;
    private MediaPlayer mediaPlayer;
    private List<String> files;

    /**
     * Position in files of the file play() opens next; the chain advances it before each following
     * file and sets it back to 0 once the last file has started.
     */
    private int index = 0;
    private AssetManager assetManager;

    /**
     * Creates a new chain player with the given media files.
     *
     * @param assetManager asset manager to read the files
     * @param mediaPlayer  media player to play the files
     * @param files        files to be played in the given order
     */
    public ChainPlayer(AssetManager assetManager, MediaPlayer mediaPlayer, String... files) {
        // The varargs are copied into a new list, so later changes to the caller's array do not
        // affect the chain.
        this.files = new ArrayList<>(files.length);

        for (String file : files) {
            this.files.add(file);
        }

        this.assetManager = assetManager;
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Creates a new chain player with the given media files.
     *
     * @param files        files to be played in the given order
     * @param assetManager asset manager to read the files
     * @param mediaPlayer  media player to play the files
     */
    public ChainPlayer(List<String> files, AssetManager assetManager, MediaPlayer mediaPlayer) {
        // The list is kept as given, so changes the caller makes to it later change what is
        // played.
        this.files = files;
        this.assetManager = assetManager;
        this.mediaPlayer = mediaPlayer;
    }


    /**
     * A null listener is ignored and leaves any listener set earlier in place.
     */
    public void setOnCompletionListener(final OnPlayCompletionListener onCompletionListener) {
        if (onCompletionListener != null) {
            this.onCompletionListener = new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    onCompletionListener.onCompletion();
                }
            };
        }
    }

    public void play() {
        // stop media player
        try {
            // Stops a running file before reset so a new play() call replaces the current
            // playback.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "illegal state " + files.get(index));
        }

        // openFd works only on assets stored uncompressed; otherwise it throws an IOException. The
        // descriptor is closed once the player has its data source.
        try (AssetFileDescriptor afd = assetManager.openFd(files.get(index))) {

            if (afd.getFileDescriptor().valid()) {

                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "illegal state " + files.get(index), e);
                }

                // Only the last file reports to the caller's listener; every earlier file chains
                // to the next one.
                if (index == files.size() - 1) {
                    // The next play() call starts the chain again at its first file.
                    index = 0;
                    mediaPlayer.setOnCompletionListener(onCompletionListener);
                } else {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            // Advances before calling play() so that play() opens the following
                            // file.
                            index++;

                            if (index < files.size()) {

                                // The pause lies between the finished file and the next one.
                                if (pauseTime > 0) {
                                    try {
                                        Thread.sleep(pauseTime);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception while sleeping", e);
                                    }
                                }

                                play();

                            } else if (onCompletionListener != null) {
                                onCompletionListener.onCompletion(mp);
                            }
                        }
                    });
                }

                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "illegal state " + files.get(index), e);
                }
            }
        } catch (IOException ioe) {
            // A missing or unreadable file still reports completion, so the caller is not left
            // waiting.
            Log.e(TAG, ioe.getMessage());
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mediaPlayer);
            }
        }
    }

    /**
     * Sets the time between the files in milliseconds.
     *
     * @param pauseTime time in milliseconds
     */
    public void setPauseTime(long pauseTime) {
        // Zero or a negative value means no pause between files.
        this.pauseTime = pauseTime;
    }
}
