/*
 * Three difficulty levels that key stored level progress together with the game number.
 */
package eu.fenteno.boogameslib.util;

public enum GameDifficulty {

	EASY, NORMAL, HARD
}
