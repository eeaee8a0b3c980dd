/*
 * Receives a state change as a target state, a changer, or an old/new pair.
 */
package eu.fenteno.bookva3.drawview.states;

public interface StateChangeListener {

    void onChange(DrawState.State state);

    void onChange(StateChanger stateChanger);

    void onChange(DrawState.State oldState, DrawState.State newState);

}
