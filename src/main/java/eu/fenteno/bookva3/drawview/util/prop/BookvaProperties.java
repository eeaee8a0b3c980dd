/*
 * Declares the settings contract that AbstractProperties implements. Rating, RatingTry and AskItem
 * names are persisted through name(), so renaming a constant makes stored values unreadable.
 * Ratings that cannot be read fall back to NotSet.
 */
package eu.fenteno.bookva3.drawview.util.prop;

import eu.fenteno.boogameslib.util.BaseProperties;
import eu.fenteno.boogameslib.util.LevelProgress;

public interface BookvaProperties extends BaseProperties {
    enum Rating {
        NotSet,
        Rated,
        Later;
    }

    enum RatingTry {
        First,
        Second;
    }

    enum AskItem {
        ;
    }

    public LevelProgress getLevelProgress(final int charCode);

    public void setLevelProgress(final int charCode, final LevelProgress levelProgress);

    public String getSelectedModuleId();

    public void setSelectedModuleId(final String moduleId);

    public int getPropertiesVersion();

    public Rating getRating(RatingTry ratingTry);

    public void setRating(RatingTry ratingTry, Rating rating);

    public boolean isRated();

    public void addCountForAskItem(AskItem item);

    public int getCountForAskItem(AskItem item);

    public void setDontAskForIab(boolean dontAskForIab);

    public boolean isDontAskForIab();
}
