/*
 * Base activity for a game screen: it picks a difficulty and a set of signs, hands them and a
 * language module to the subclass's game thread, and persists them. onCreate computes the next
 * difficulty from stored progress, chooses either the single character passed in the intent or a
 * random set, and saves both to default shared preferences. onResume always reads them back
 * through readPrefs and pushes signs and module into the thread. A level spinner in the action bar
 * replaces the signs and calls reset when another level is picked. On pause and destroy, the
 * progress properties loaded during the difficulty calculation are saved together with the
 * preferences.
 */
package eu.fenteno.boogameslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import eu.fenteno.boogameslib.util.BaseProperties;
import eu.fenteno.boogameslib.util.GameDifficulty;
import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.boogameslib.util.modules.ModuleConfiguration;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public abstract class AbstractGameActivity<T extends BaseGameThread> extends AppCompatActivity implements IntentConstants {
	private static final String TAG = "AbstractGameActivity";
	/**
	 * Joins char codes in the stored signs string, for example codes 65 and 66 become "65;66".
	 */
	private static final String SEPARATOR = ";";
	
	// Preferences names
	protected static final String PREF_GAME_NEXT_DIFF = "PREF_GAME_NEXT_DIFF";
	/**
	 * Keys in the default shared preferences: PREF_GAME_NEXT_DIFF holds the enum name of the
	 * difficulty, this one the joined char codes of the current signs.
	 */
	protected static final String PREF_GAME_SIGNS = "PREF_GAME_SIGNS";
	
	protected Random random = new Random();
	
    protected List<Sign> signs;
    /**
     * Set only as a side effect of calculateNextDifficulty and written out by saveStatePrefs, so
     * that calculation must have run before pause or destroy.
     */
    protected BaseProperties props;
    
    /**
     * Current level; written by the calculation, readPrefs and the spinner, and persisted by
     * savePrefs under its enum name.
     */
    protected GameDifficulty nextDifficulty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Must come first, because the number of signs below depends on the chosen level.
		nextDifficulty = calculateNextDifficulty();
		
		int selectedChar = getIntent().getIntExtra(INTENT_SELECTED_CHAR, -1);
		int total = getTotalSigns(nextDifficulty);
		
		// A character from the intent is used only when the level asks for exactly one sign;
		// otherwise even a selected character yields a random set.
		if (selectedChar != -1 && total == 1) {
			signs = Collections.nCopies(1, SignRepo.getInstance().getCharShapes(selectedChar));
		} else {
			signs = getRandomSigns(total, getIntent().getBooleanExtra(INTENT_FULL_CONTENT, false));
		}
		
        // Persisting here gives onResume, which always calls readPrefs, the same difficulty and
        // signs to restore.
        savePrefs();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Replaces the field values with the stored ones, so the thread gets signs rebuilt from
		// char codes rather than the objects chosen in onCreate.
		readPrefs();
		
		T gameThread = getGameThread();
		gameThread.setSigns(signs);
		gameThread.setModule(getModule());
		
		// setGameDifficulty is public and overridable, so calling it here lets a subclass react to
		// the restored level.
		setGameDifficulty(nextDifficulty);
	}
	
	/**
	 * Returns the recommended {@link Module} for the {@link Locale} of the operating device.
	 * <p>
	 * If no modules are provided in code for the given {@link Locale}, a fallback {@link Module} is used instead.
	 * @return The {@link Module} by default
	 * @see ModuleConfiguration#MODULE_CHAR_EN
	 */
	protected Module getDefaultModule() {
		Locale locale = getResources().getConfiguration().locale;
		List<Module> modules = ModuleConfiguration.getModulesForLocale(locale);
		return modules.isEmpty() ? ModuleConfiguration.MODULE_CHAR_EN : modules.get(0);
	}
	
	/**
	 * Returns the selected {@link Module}.
	 * <p>
	 * The selected {@link Module} is obtained using the {@link Module#toId()} field transported in the starting {@link Intent}.
	 * If no such field is found, {@link #getDefaultModule()} is used instead.
	 * @return The selected {@link Module}
	 * @see #getDefaultModule()
	 */
	protected Module getModule() {
		String moduleId = getIntent().getStringExtra(INTENT_SELECTED_MODULE_ID);
		if (moduleId == null) {
			moduleId = getDefaultModule().toId();
		}
		return ModuleConfiguration.getModuleById(moduleId);
	}
	
	protected abstract String getHomeActivityAction();
	
	protected abstract List<Sign> getRandomSigns(int total, boolean fullContent);
	/**
	 * Its result decides both how many random signs are drawn and whether a selected character can
	 * be used on its own.
	 */
	protected abstract int getTotalSigns(GameDifficulty level);
    protected abstract BaseProperties readProperties();
    
    /**
     * Must return the thread by onResume, where it receives the signs and module.
     */
    protected abstract T getGameThread();
    protected abstract int getGameId();
    
    /**
     * Walks from the hardest supported difficulty down and stops at the first one with any tries.
     * With 10 or fewer tries that level is kept. Below 50% average success it moves one step down
     * with 70% chance. At 50% or better it moves up with 70% chance, except on the hardest
     * level, where it moves down with 20% chance. It returns the easiest value when nothing has
     * been played.
     */
    protected GameDifficulty calculateNextDifficulty() {
        // Loading props here also prepares the object that saveStatePrefs writes out later.
        props = readProperties();
        Random random = new Random();
        
        GameDifficulty[] values = getSupportedDifficulties();
        GameDifficulty nextDifficulty = null;
        // Example with three levels where only index 1 has 12 tries at 40%: index 2 is skipped,
        // index 1 ends the scan, a draw of 0.5 moves to index 0 and a draw of 0.2 keeps index 1.
        for (int i = values.length - 1; i >= 0; i--) {
        	nextDifficulty = values[i];
        	LevelProgress progress = props.getGameLevelProgress(getGameId(), nextDifficulty);
        	if (progress != null && progress.getTotalTries() > 0) {
        		if (progress.getTotalTries() > 10) {
	        		if (progress.getAvgSuccessPercent() < 50) { // Je nejak spatne
	        			// On the easiest level there is no easier value to move to, so the loop
	        			// stops here.
	        			if (i == 0 || random.nextDouble() < 0.3) {
	        				break;
	        			}
	        			nextDifficulty = values[i - 1];
	        		} else { // Progress je dost dobry
	        			if (i == values.length - 1) {
	        				if (random.nextDouble() < 0.8) {
	        					break;
	        				}
	        				nextDifficulty = values[i - 1];
	        			} else {
		        			if (random.nextDouble() < 0.3) {
		        				break;
		        			}
		        			nextDifficulty = values[i + 1];
	        			}
	        		}
        		}
        		// Any level with tries ends the scan, whether or not the level was changed above.
        		break;
        	}
        }
        
        // If no level has tries, the loop has walked down to values[0], the easiest supported
        // level.
        return nextDifficulty;
    }
    
    public void setGameDifficulty(GameDifficulty nextDifficulty) {
    	this.nextDifficulty = nextDifficulty;
    }
    
    /**
     * Subclasses can narrow this array for the calculation, while the spinner listener always
     * indexes the full enum.
     */
    protected GameDifficulty[] getSupportedDifficulties() {
    	return GameDifficulty.values();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        saveStatePrefs();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
        saveStatePrefs();
    }
    
    /**
     * Writes progress to the private PROP_FILENAME preferences, then the current difficulty and
     * signs to the default preferences.
     */
    private void saveStatePrefs() {
        props.save(getSharedPreferences(BaseProperties.PROP_FILENAME, Context.MODE_PRIVATE));
        savePrefs();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.game_level_spinner, menu);
        
    	MenuItem item = menu.findItem(R.id.spinner);
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(item);
        
        // Spinner positions are matched to GameDifficulty ordinals, so the resource array must
        // follow the enum's declaration order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_list_item_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        if (nextDifficulty != null) {
        	// Selection is set before the listener is attached, showing the computed level.
        	spinner.setSelection(nextDifficulty.ordinal());
        }
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				GameDifficulty[] gamelevels = GameDifficulty.values();
				Log.d(TAG, "onItemSelected: " + position);
				// The bounds check ignores entries past the enum, and the inequality check skips
				// callbacks for the level already in play, such as the spinner's initial
				// selection, so signs are not redrawn needlessly.
				if (position < gamelevels.length && gamelevels[position] != nextDifficulty) {
					Log.d(TAG, "Setting new game difficulty: " + gamelevels[position]);
					setGameDifficulty(gamelevels[position]);
					
					// A fresh random set is drawn even if one character was chosen at start; reset
					// then lets the subclass restart the round with it.
					signs = getRandomSigns(
							getTotalSigns(gamelevels[position]),
							getIntent().getBooleanExtra(INTENT_FULL_CONTENT, false));
					getGameThread().setSigns(signs);
					
					reset();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent i = new Intent(getHomeActivityAction());
            // CLEAR_TOP returns to an existing home activity in the task instead of stacking a new
            // one above this game.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            retValue = true;
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
        }
        
        return retValue;
    }
	
	/**
	 * Called by the spinner listener after the level and signs have changed.
	 */
	public abstract void reset();
	
	
	protected void savePrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_GAME_NEXT_DIFF, nextDifficulty.name());
		editor.putString(PREF_GAME_SIGNS, signsToString(signs));
		editor.apply();
	}
	
	private String signsToString(List<Sign> signs) {
		String toReturn = null;
		// A single sign is written without a separator; the loop gives the same text, and an empty
		// list gives an empty string.
		if (signs.size() == 1) {
			toReturn = String.valueOf(signs.get(0).getCharCode());
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < signs.size(); i++) {
				Sign s = signs.get(i);
				sb.append(s.getCharCode());
				if (i < signs.size() - 1) {
					sb.append(SEPARATOR);
				}
			}
			toReturn = sb.toString();
		}
		return toReturn;
	}
	
	protected void readPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to EASY when nothing is stored; a stored name that is not in the enum makes
		// valueOf throw.
		nextDifficulty = GameDifficulty.valueOf(prefs.getString(PREF_GAME_NEXT_DIFF, GameDifficulty.EASY.name()));
		signs = stringToSigns(prefs.getString(PREF_GAME_SIGNS, ""));
		Log.d(TAG, "readPrefs() nextDifficulty: " + nextDifficulty);
	}

	private List<Sign> stringToSigns(String string) {
		// StringTokenizer skips empty tokens, so a missing or empty value yields an empty list; a
		// non-numeric token makes parseInt throw.
		StringTokenizer st = new StringTokenizer(string, SEPARATOR);
		List<Integer> charCodes = new ArrayList<Integer>();
		while (st.hasMoreElements()) {
			String nextToken = st.nextToken();
			charCodes.add(Integer.parseInt(nextToken));
		}
		List<Sign> toReturn = new ArrayList<Sign>(charCodes.size());
		for (int i = 0; i < charCodes.size(); i++) {
			int nextCharCode = charCodes.get(i);
			// Each code resolves to the first Main-category sign for it, which is what the thread
			// receives after resume.
			toReturn.add(SignRepo.getInstance().getSignsForCategory(nextCharCode, SignRepo.SignCategory.Main).get(0));
		}
		
		return toReturn;
	}
}
