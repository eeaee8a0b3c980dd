/*
 * Base activity for the furzbombe game. It shows the game layout, reports game id 1 and one sign
 * per round, and delegates resets to the view's drawing thread. When the difficulty changes, it
 * hands that thread a number of pieces per shape and the level progress stored for this game and
 * difficulty. The thread is looked up from the layout on each call, so onCreate must have set the
 * content view first.
 */
package eu.fenteno.boogameslib.furzbombe;

import android.os.Bundle;

import eu.fenteno.boogameslib.AbstractGameActivity;
import eu.fenteno.boogameslib.R;
import eu.fenteno.boogameslib.util.GameDifficulty;

public abstract class AbstractFurzBombeActivity extends AbstractGameActivity<FurzBombeViewThread> {

    public static final String INTENT_SELECTED_CHAR = "selectedChar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_furzbombe);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getGameId() {
        return 1;
    }

    @Override
    public void setGameDifficulty(GameDifficulty gameDifficulty) {
        super.setGameDifficulty(gameDifficulty);
        // a sign made of a single shape sometimes gets one extra piece
        int piecesPerShape;
        // Any difficulty other than NORMAL and EASY falls to default and gets 3. NORMAL gets 2 and
        // EASY gets 1, plus one more about half the time when the first sign has exactly one
        // shape. For example, EASY with a single-shape sign gives 1 or 2.
        switch (gameDifficulty) {
            default:
                piecesPerShape = 3;
                break;
            case NORMAL:
                piecesPerShape = 2;
                // The bonus is skipped while signs is null; get(0) expects at least one sign once
                // it is set.
                if (signs != null && signs.get(0).getShapeList().size() == 1 && random.nextBoolean()) {
                    piecesPerShape++;
                }
                break;
            case EASY:
                piecesPerShape = 1;
                if (signs != null && signs.get(0).getShapeList().size() == 1 && random.nextBoolean()) {
                    piecesPerShape++;
                }
                break;
        }
        FurzBombeViewThread thread = getGameThread();
        thread.setPiecesPerShape(piecesPerShape);
        // Progress is looked up by this game's id and the new difficulty, so each difficulty keeps
        // its own record.
        thread.setLevelProgress(props.getGameLevelProgress(getGameId(), gameDifficulty));
    }

    @Override
    public void reset() {
        getGameThread().reset();
    }

    @Override
    protected FurzBombeViewThread getGameThread() {
        // findViewById returns null before setContentView, so this only works after onCreate has
        // run.
        FurzBombeView view = (FurzBombeView) findViewById(R.id.furzBombeView);
        return view.getThread();
    }

    @Override
    protected int getTotalSigns(GameDifficulty gameDifficulty) {
        return 1;
    }
}
