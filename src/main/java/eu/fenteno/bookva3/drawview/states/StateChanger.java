/*
 * Applies a state change to the draw view context it is given.
 */
package eu.fenteno.bookva3.drawview.states;

public interface StateChanger {

    void changeState(DrawViewContext drawViewContext);
}
