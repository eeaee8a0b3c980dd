/*
 * Keeps the app's settings in memory and maps them to and from SharedPreferences keys. The
 * settings are level progress per sign and per game and difficulty, a rating state per try, ask
 * counters, the selected module id and a do-not-ask flag. getPropertiesInstance builds the object,
 * writes a save on first run, then calls read. The constructor seeds levelProgress with a null
 * entry for each main sign char code and each game/difficulty id. read then loads exactly those
 * keys, so it must run after initInternal.
 */
package eu.fenteno.bookva3.drawview.util.prop;

import android.content.SharedPreferences;

import eu.fenteno.boogameslib.util.GameDifficulty;
import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProperties implements BookvaProperties {
    private static final String TAG = "AbstractProperties";

    protected static final String PROPNAME_VERSION = "version";
    protected static final String PROPNAME_DONT_ASK_FOR_IAB = "dontAskForIab";
    protected static final String PROPNAME_LEVEL_PROGRESS_TRIES = "lvl_prg_tries";
    protected static final String PROPNAME_LEVEL_PROGRESS_AVGSCS = "lvl_prg_avgscs";
    protected static final String PROPNAME_RATING = "rating";
    protected static final String PROPNAME_ASKITEM_PREFIX = "askItem_";
    protected static final String PROPNAME_SELECTED_MODULEID = "selectedModuleId";

    private int version = -1;
    private boolean dontAskForIab;
    private Map<Integer, LevelProgress> levelProgress;
    /**
     * One entry per try at most. Tries missing from the map read as NotSet in getRating.
     */
    private Map<RatingTry, Rating> rating = new HashMap<RatingTry, Rating>(RatingTry.values().length);
    private Map<AskItem, Integer> askItems = new HashMap<AskItem, Integer>();
    private String selectedModuleId;

    /**
     * initInternal calls the abstract getNumberOfGames while the superclass is still being built,
     * so subclasses must not make that method depend on their own fields.
     */
    protected AbstractProperties(final int version, final SignRepo signRepo) {
        this.version = version;
        initInternal(signRepo);
    }

    protected void initInternal(final SignRepo signRepo) {
        Sign[] mainSigns = signRepo.getAllSignsMain();
        // The capacity is only a sizing hint: one slot per main sign plus one per game and
        // difficulty pair.
        levelProgress = new HashMap<Integer, LevelProgress>(mainSigns.length +
                getNumberOfGames() * GameDifficulty.values().length);
        Log.d(TAG, "Init props for all " + mainSigns.length + " signs");
        for (Sign sign : mainSigns) {
            // The null values are placeholders. The key set itself decides which ids read loads
            // and which ids save can write.
            levelProgress.put(sign.getCharCode(), null);
        }
        for (int i = 0; i < getNumberOfGames(); i++) {
            for (int j = 0; j < GameDifficulty.values().length; j++) {
                levelProgress.put(calculateId(i, GameDifficulty.values()[j]), null);
            }
        }
    }

    // Game progress is stored under negative ids so it never clashes with sign char codes
    private int calculateId(final int gameId, final GameDifficulty difficulty) {
        // For example, game 2 at ordinal 1 gives -2*10-1-1 = -22, and game 0 at ordinal 0 gives
        // -1. Ids stay distinct while there are fewer than ten difficulties.
        return -gameId * 10 - difficulty.ordinal() - 1;
    }

    /**
     * @param signRepo for IDs of main signs
     */
    public static BookvaProperties getPropertiesInstance(final SharedPreferences preferences, final SignRepo signRepo) {
        // A missing version key yields -1, which marks a first run.
        final int version = preferences.getInt(PROPNAME_VERSION, -1);
        AbstractProperties properties = null;
        // Every version, including unknown ones, currently gets a PropertiesV1.
        switch (version) {
            case 1:
                properties = new PropertiesV1(signRepo);
                break;
            default:
                properties = new PropertiesV1(signRepo);
                break;
        }
        if (version == -1) {
            // On first run this stores the version and defaults. Progress entries are still null
            // at this point, so no progress keys are written.
            properties.save(preferences);
        }
        properties.read(preferences);
        return properties;
    }

    protected abstract int getNumberOfGames();

    protected void read(final SharedPreferences preferences) {
        Log.d(TAG, "read props");
        // Only keys that already exist are replaced, so iterating the key set while calling put is
        // not a structural change to the HashMap. After this loop every seeded id has a non-null
        // LevelProgress, and missing keys default to 0.
        for (Integer charCode : levelProgress.keySet()) {
            LevelProgress lp = new LevelProgress();
            lp.setTotalTries(preferences.getInt(PROPNAME_LEVEL_PROGRESS_TRIES + "_" + charCode, 0));
            lp.setAvgSuccessPercent(preferences.getInt(PROPNAME_LEVEL_PROGRESS_AVGSCS + "_" + charCode, 0));
            levelProgress.put(charCode, lp);
        }
        for (RatingTry rTry : RatingTry.values()) {
            // Keys look like "rating_First", and a missing key defaults to NotSet.
            final String propVal = preferences.getString(PROPNAME_RATING + "_" + rTry.name(), Rating.NotSet.name());
            try {
                Rating r = Rating.valueOf(propVal);
                rating.put(rTry, r);
            } catch (IllegalArgumentException e) {
                // An unknown stored name leaves that try out of the map, so getRating reports
                // NotSet for it.
                Log.w(TAG, "Can't read property value: " + propVal);
            }
        }
        // AskItem declares no constants, so this loop adds nothing.
        for (AskItem askItem : AskItem.values()) {
            askItems.put(askItem, preferences.getInt(PROPNAME_ASKITEM_PREFIX + askItem.name(), 0));
        }
        selectedModuleId = preferences.getString(PROPNAME_SELECTED_MODULEID, null);
        dontAskForIab = preferences.getBoolean(PROPNAME_DONT_ASK_FOR_IAB, false);
    }

    @Override
    public void save(final SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PROPNAME_VERSION, version);
        for (Integer id : levelProgress.keySet()) {
            LevelProgress lp = levelProgress.get(id);
            // Null entries write nothing, so ids that have never been read or set keep no keys.
            if (lp != null) {
                editor.putInt(PROPNAME_LEVEL_PROGRESS_TRIES + "_" + id, lp.getTotalTries());
                editor.putInt(PROPNAME_LEVEL_PROGRESS_AVGSCS + "_" + id, lp.getAvgSuccessPercent());
            }
        }
        for (RatingTry rTry : rating.keySet()) {
            editor.putString(PROPNAME_RATING + "_" + rTry.name(), rating.get(rTry).name());
        }
        for (AskItem askItem : askItems.keySet()) {
            // getCountForAskItem turns a missing count into 0.
            int value = getCountForAskItem(askItem);
            editor.putInt(PROPNAME_ASKITEM_PREFIX + askItem.name(), value);
        }
        // A null id writes nothing, which leaves any earlier stored id in place.
        if (selectedModuleId != null) {
            editor.putString(PROPNAME_SELECTED_MODULEID, selectedModuleId);
        }
        editor.putBoolean(PROPNAME_DONT_ASK_FOR_IAB, dontAskForIab);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // This lets the read right after a first-run save see the version.
        editor.apply();
    }

    @Override
    public LevelProgress getLevelProgress(int charCode) {
        // Returns null for char codes that were not seeded or explicitly set.
        return levelProgress.get(charCode);
    }

    @Override
    public void setLevelProgress(int charCode, LevelProgress levelProgress) {
        // Ids other than main sign char codes are saved, but read only loads the seeded ids.
        this.levelProgress.put(charCode, levelProgress);
    }

    @Override
    public void setGameLevelProgress(int gameId, GameDifficulty difficulty, LevelProgress levelProgress) {
        this.levelProgress.put(calculateId(gameId, difficulty), levelProgress);
    }

    @Override
    public LevelProgress getGameLevelProgress(int gameId, GameDifficulty difficulty) {
        return this.levelProgress.get(calculateId(gameId, difficulty));
    }

    @Override
    public String getSelectedModuleId() {
        return selectedModuleId;
    }

    @Override
    public void setSelectedModuleId(final String moduleId) {
        this.selectedModuleId = moduleId;
    }

    @Override
    public int getPropertiesVersion() {
        return version;
    }

    @Override
    public Rating getRating(RatingTry ratingTry) {
        Rating result = rating.get(ratingTry);
        if (result == null) {
            result = Rating.NotSet;
        }
        return result;
    }

    @Override
    public void setRating(RatingTry ratingTry, Rating rating) {
        this.rating.put(ratingTry, rating);
    }

    @Override
    public boolean isRated() {
        boolean result = false;
        // Returns true as soon as any try is Rated, and false when the map is empty.
        for (RatingTry ratingTry : rating.keySet()) {
            if (rating.get(ratingTry) == Rating.Rated) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void addCountForAskItem(AskItem item) {
        // A missing count starts from 0, so the first call stores 1.
        int curVal = getCountForAskItem(item);
        askItems.put(item, curVal + 1);
    }

    @Override
    public int getCountForAskItem(AskItem item) {
        Integer result = askItems.get(item);
        return result != null ? result : 0;
    }

    /**
     * Reads only the module id straight from preferences, without a SignRepo or a full properties
     * object.
     */
    public static String readSelectedModuleId(final SharedPreferences preferences) {
        return preferences.getString(PROPNAME_SELECTED_MODULEID, null);
    }

    @Override
    public void setDontAskForIab(boolean dontAskForIab) {
        this.dontAskForIab = dontAskForIab;
    }

    @Override
    public boolean isDontAskForIab() {
        return dontAskForIab;
    }
}
