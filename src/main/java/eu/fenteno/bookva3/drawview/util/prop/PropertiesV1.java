/*
 * Version 1 of the settings, which tracks progress for three games at each difficulty.
 */
package eu.fenteno.bookva3.drawview.util.prop;

import eu.fenteno.mw.shapes.repo.SignRepo;

public class PropertiesV1 extends AbstractProperties {
    public PropertiesV1(SignRepo signRepo) {
        super(1, signRepo);
    }

    @Override
    protected int getNumberOfGames() {
        return 3;
    }
}
