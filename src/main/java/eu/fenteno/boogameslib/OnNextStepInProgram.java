/*
 * Single-method listener that BaseGameThread stores through setOnNextStepInProgram.
 */
package eu.fenteno.boogameslib;

public interface OnNextStepInProgram {
	public void nextPlease();
}
