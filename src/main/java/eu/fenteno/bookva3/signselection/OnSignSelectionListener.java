/*
 * Receives the sign the user picks on the selection board.
 */
package eu.fenteno.bookva3.signselection;

import eu.fenteno.mw.shapes.Sign;

public interface OnSignSelectionListener {

    public void onSelect(Sign sign);
}
