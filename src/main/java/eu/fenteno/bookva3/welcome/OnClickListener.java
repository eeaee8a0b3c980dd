/*
 * Callback with one no-argument method, fired by the welcome animation thread when the screen
 * should be left.
 */
package eu.fenteno.bookva3.welcome;

public interface OnClickListener {

    void onClick();
}
