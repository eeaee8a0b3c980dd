package eu.fenteno.mogulib2.sound;

/**
 * Listener if playing is completed.
 */
public interface OnPlayCompletionListener {
    /**
     * Called once the last file has finished, or when a file cannot be opened.
     */
    void onCompletion();
}
