/*
 * Base activity for the memory game. It shows the memory layout, reports game id 0, picks how many
 * signs a difficulty uses, and delegates resets to the view's drawing thread. Each difficulty
 * change also hands that thread the level progress stored for this game and difficulty.
 */
package eu.fenteno.boogameslib.memory;

import android.os.Bundle;

import eu.fenteno.boogameslib.AbstractGameActivity;
import eu.fenteno.boogameslib.R;
import eu.fenteno.boogameslib.util.GameDifficulty;

public abstract class AbstractMemoryActivity extends AbstractGameActivity<MemoryViewThread> {

    private static final String TAG = "MemoryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getGameId() {
        return 0;
    }

    @Override
    public void setGameDifficulty(GameDifficulty gameDifficulty) {
        super.setGameDifficulty(gameDifficulty);
        getGameThread().setLevelProgress(props.getGameLevelProgress(getGameId(), gameDifficulty));
    }

    @Override
    protected MemoryViewThread getGameThread() {
        // Valid only after onCreate has set the layout; before that, findViewById returns null.
        MemoryView view = (MemoryView) findViewById(R.id.MemoryView);
        return view.getThread();
    }

    @Override
    protected int getTotalSigns(GameDifficulty gameDifficulty) {
        // NORMAL uses 4, EASY uses 3, and any other difficulty falls to default with 6.
        switch (gameDifficulty) {
            case NORMAL:
                return 4;
            case EASY:
                return 3;
            default:
                return 6;
        }
    }

    @Override
    public void reset() {
        getGameThread().reset();
    }
}
