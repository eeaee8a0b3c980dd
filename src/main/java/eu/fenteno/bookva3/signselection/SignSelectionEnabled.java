/*
 * Rules for which signs can be selected, how each is used (open, closed or disabled), and which
 * sign comes next; the board treats a missing instance as all open.
 */
package eu.fenteno.bookva3.signselection;

import eu.fenteno.bookva3.util.SignSelectionEnabledRule;
import eu.fenteno.mw.shapes.Sign;

import java.util.List;

public interface SignSelectionEnabled {

    public void reload();

    List<Sign> getNextRandomSigns(int[] openLevelSteps, int minCount);

    int getOpenLevelsCount();

    public Sign getLastOpenSign();

    public Sign getNextSign(int[] openLevelSteps);

    public boolean isSelectionEnabled(Sign sign);

    public SignSelectionEnabledRule.SignUse getUse(Sign sign);

    Sign getNextSign(int[] openLevelSteps, SignSelectionEnabledRule.SignUse signUse);
}
