/*
 * Plays the app's sound effects, piano notes and letter sounds from the asset folder through one
 * shared MediaPlayer. init stores the AssetManager and creates the player, and it must run before
 * any play method. Each public play method builds an asset path and hands it to the private play,
 * which wraps the shared player in a new ChainPlayer and starts it. release and reset bracket the
 * player's lifetime through the released flag.
 */
package eu.fenteno.boogameslib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import eu.fenteno.mogulib2.sound.ChainPlayer;
import eu.fenteno.mogulib2.sound.OnPlayCompletionListener;
import eu.fenteno.mogulib2.util.Log;

import java.util.Locale;
import java.util.Random;

public class BookvaMediaPlayer {

	private static final String TAG = "BookvaMediaPlayer";

	private static final String[] FURZES = {
		"furz02.wav",
		"93844__sfxmaker__huge-explosion4.wav" };

	private static final String[] GAME_INTROS = {
		"157218__gamesounder__video-game-die-or-lose-life.wav" };

	protected AssetManager assetManager;
	protected MediaPlayer mediaPlayer;
	/**
	 * Set by release and cleared by reset; it tells reset to build a new player, because a
	 * released MediaPlayer cannot be reused.
	 */
	private boolean released;

	private Random random = new Random();

	/**
	 * After this the released player is still referenced, so a late sound fails quietly; call
	 * reset only if it should be used again.
	 */
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			released = true;
		}
	}

	/**
	 * Creates the player on first use and after release, and otherwise resets it.
	 */
	public void reset() {
		if (mediaPlayer == null || released) {
			mediaPlayer = new MediaPlayer();
			released = false;
		}
		else {
			mediaPlayer.reset();
		}
	}

	public void init(Context context) {
		this.assetManager = context.getAssets();
		reset();
	}

	public void playNote(int note) {
		// Only six piano samples exist; higher notes wrap around
		if (note>6) note = ((note) % 6) + 1;

		final String filename = "sounds/piano/freedom" + (note < 10 ? "0" + note : note) + ".wav";
		play(filename);
	}

	public void playFurz() {
		// Picks one of the FURZES files uniformly at random on each call.
		int furz = random.nextInt(FURZES.length);
		final String filename = "sounds/games/furzbombe/" + FURZES[furz];
		play(filename);
	}

	public void playGameIntro() {
		int gameIntro = random.nextInt(GAME_INTROS.length);
		final String filename = "sounds/games/" + GAME_INTROS[gameIntro];
		play(filename);
	}

	public void playMagicChime(OnPlayCompletionListener onComplete) {
		play("sounds/games/magic_chime_1.wav", onComplete);
	}

	public void playPing(OnPlayCompletionListener onComplete) {
		play("sounds/games/341871__pingmaker__ping.wav", onComplete);
	}

	public void playOpen(OnPlayCompletionListener onComplete) {
		play("sounds/games/72623__kitchensounds__microwave-open.wav", onComplete);
	}

	public void playClose(OnPlayCompletionListener onComplete) {
		play("sounds/games/72623__kitchensounds__microwave-close.wav", onComplete);
	}

	public void playKnock(OnPlayCompletionListener onComplete) {
		play("sounds/games/223017__impactsounds__urgent-impacts-5.wav", onComplete);
	}

	public void playLetter(int charCode, Locale locale, OnPlayCompletionListener onComplete) {
		// The language code fills both halves of the folder name, so a German locale and code 65
		// give sounds/letters/de_de/65.wav.
		play("sounds/letters/" + locale.getLanguage() + "_" + locale.getLanguage() + "/" + charCode + ".wav", onComplete);
	}

	public void playFail(OnPlayCompletionListener onComplete) {
		play("sounds/games/257235__uisounder__ui-interface-negative.wav", onComplete);
	}

	public void playLongFail(OnPlayCompletionListener onComplete) {
		play("sounds/games/335906__failsounder__fail.wav", onComplete);
	}

	private void play(String path) {
		play(path, null);
	}

	private void play(String path, OnPlayCompletionListener onComplete) {
		Log.d(TAG, "Playing " + path);
		// Each call builds a fresh ChainPlayer around the shared mediaPlayer and assetManager, and
		// both of these stay null until init has run.
		ChainPlayer player = new ChainPlayer(assetManager, mediaPlayer, path);
		// The listener is optional; the one-argument play passes null, so no completion callback
		// is attached.
		if (onComplete != null) {
			player.setOnCompletionListener(onComplete);
		}
		player.play();
	}

}
