/*
 * Hosts the sliding-puzzle screen. It inflates the layout that holds the puzzle view, maps each
 * supported difficulty to a grid size, and passes the grid and the stored level progress to the
 * view's drawing thread.
 */
package eu.fenteno.boogameslib.b15;

import android.os.Bundle;

import eu.fenteno.boogameslib.AbstractGameActivity;
import eu.fenteno.boogameslib.R;
import eu.fenteno.boogameslib.util.GameDifficulty;

public abstract class AbstractB15Activity extends AbstractGameActivity<B15ViewThread> {

    private final static String TAG = "B15Activity";

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_b15);
    }

    @Override
    protected int getGameId() {
        return 2;
    }

    @Override
    public void setGameDifficulty (GameDifficulty difficulty) {
        super.setGameDifficulty(difficulty);
        // The default grid is 2 columns by 4 rows. EASY gives 2 by 2, NORMAL gives 2 by 3, and any
        // other difficulty keeps the default.
        int cols = 2;
        int rows = 4;
        switch( difficulty) {
            case EASY:
                cols = rows = 2;
                break;
            case NORMAL:
                rows = 3;
                break;
        }

        // The thread is looked up through the view on each call, so the content view set in
        // onCreate must already exist.
        B15ViewThread gameThread = getGameThread();
        gameThread.setCols(cols);
        gameThread.setRows(rows);
        gameThread.setLevelProgress(props.getGameLevelProgress(getGameId(), difficulty));
    }

    @Override
    public void reset () {
        getGameThread().reset();
    }

    @Override
    protected B15ViewThread getGameThread() {
        return ((B15View)findViewById(R.id.b15View)).getThread();
    }

    @Override
    protected int getTotalSigns(GameDifficulty difficulty) {
        return 1;
    }

    @Override
    protected GameDifficulty[] getSupportedDifficulties() {
        return new GameDifficulty[]{GameDifficulty.EASY, GameDifficulty.NORMAL};
    }
}
