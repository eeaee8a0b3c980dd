/*
 * Contract for storing level progress per game number and difficulty and writing it to
 * SharedPreferences; PROP_FILENAME names the preferences file.
 */
package eu.fenteno.boogameslib.util;

import android.content.SharedPreferences;

public interface BaseProperties {
	public static final String PROP_FILENAME = "BookvaProps";

	public abstract LevelProgress getGameLevelProgress(int game, GameDifficulty difficulty);

	public abstract void setGameLevelProgress(int game, GameDifficulty difficulty, LevelProgress levelProgress);

	public abstract void save(SharedPreferences pref);
}
