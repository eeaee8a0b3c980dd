/*
 * Feature switches held in one shared Features object. PRODUCTION starts from the field defaults,
 * the static block then overrides every switch, and i() returns that object, so
 * ALL_ENABLED_SIGNS_OPEN reads false and MINI_GAMES reads true.
 */
package eu.fenteno.bookva3.util;

public class Features {
    public static Features PRODUCTION = new Features();
    public boolean SIMPLE_DRAWING_MODE = false;
    public boolean MINI_GAMES = false;
    public boolean ALL_SIGNS_ACCESSIBLE = false;
    public boolean ALL_MODULES_ACCESSIBLE = false;
    public boolean ALL_ENABLED_SIGNS_OPEN = true;

    static {
        PRODUCTION.SIMPLE_DRAWING_MODE = true;
        PRODUCTION.MINI_GAMES = true;
        PRODUCTION.ALL_SIGNS_ACCESSIBLE = false;
        PRODUCTION.ALL_MODULES_ACCESSIBLE = false;
        PRODUCTION.ALL_ENABLED_SIGNS_OPEN = false;
    }

    /**
     * Static initializers run in textual order, so the static block has already set the values
     * before this assignment. The fields stay mutable, and any later change to PRODUCTION shows
     * through i().
     */
    private static final Features instance = PRODUCTION;

    public static Features i(){
        return instance;
    }
}
