/*
 * Runs the drawing screen for one char. The char comes from the intent or, failing that, is the
 * next sign after the char program according to the enable rule. The draw view's thread is given
 * the char, module, level progress, hint setting and two listeners. When a step finishes, the
 * properties are saved and the char is appended to the program. Then either a chime plays before a
 * dialog that opens a freshly unlocked char, or a mini game welcome screen or another DrawActivity
 * starts. The program array, module id and full-content flag are passed along in every follow-up
 * intent.
 */
package eu.fenteno.bookva3.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import eu.fenteno.boogameslib.OnNextStepInProgram;
import eu.fenteno.boogameslib.util.LevelProgress;
import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.components.FreshOpenedCharDialog;
import eu.fenteno.bookva3.drawview.DrawView;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.signselection.OnSignSelectionListener;
import eu.fenteno.bookva3.util.Features;
import eu.fenteno.bookva3.util.SignSelectionEnabledRule;
import eu.fenteno.mogulib2.sound.OnPlayCompletionListener;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class DrawActivity extends BaseActivity {

	private final static String TAG = "DrawActivity";

	private DrawView drawView;
	/**
	 * Loaded in onResume and saved in onPause, onDestroy and at each finished step.
	 */
	private BookvaProperties props;
	/**
	 * Supplies the coin flip used when choosing between a mini game and another drawing round.
	 */
	private Random random = new Random();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw);
	}

	@Override
	protected void onResume() {
		super.onResume();

		final int selectedCharFinal;
		int selectedChar;

		selectedChar = getIntent().getIntExtra(INTENT_SELECTED_CHAR, -1);

		props = AbstractProperties
				.getPropertiesInstance(getSharedPreferences(
						"BookvaProps",
						MODE_PRIVATE), SignRepo.getInstance());

		// Full access here depends only on the intent's "fullContent" extra, with false when it is
		// absent.
		SignSelectionEnabledRule signSelectionEnabledRule = new SignSelectionEnabledRule(
				SignRepo.getInstance().getAllSignsMain(), props, getIntent()
						.getBooleanExtra("fullContent", false));

		// -1 means no char was passed; the program array may be null, as for the first round.
		if (selectedChar == -1) {
			selectedChar = signSelectionEnabledRule
					.getNextSign(getIntent().getIntArrayExtra(INTENT_CHAR_PROGRAM))
					.getCharCode();
			Log.d(TAG, "No char selected, get the next one: " + selectedChar);
		}
		// Final copy so the anonymous listeners below can capture it.
		selectedCharFinal = selectedChar;

		drawView = (DrawView) this.findViewById(R.id.drawView);
		drawView.getThread().setCharCodeToDraw(selectedChar);

		final Module module = getModule();

		drawView.getThread().setModule(module);
		
		drawView.getThread().setSignSelectionListener(
				new OnSignSelectionListener() {

					@Override
					public void onSelect(Sign selectedSign) {
						// Choosing a sign inside the draw view returns to the selection screen
						// with that char preselected.
						Intent intent = new Intent(BaseSignSelectionActivity.START_ACTION);
						intent.putExtra(BaseSignSelectionActivity.INTENT_CURRENT_SELECTED_CHAR,
								selectedSign.getCharCode());
						intent.putExtra(INTENT_SELECTED_MODULE_ID, module.toId());
						startActivity(intent);
					}
				});

		// May be null; the mini game check below guards against that.
		final LevelProgress levelProgress = props.getLevelProgress(selectedChar);
		drawView.getThread().setLevelProgress(levelProgress);
		// Hints stay on while fewer than 5 levels are open, for example 4 open gives true.
		drawView.getThread().setShowPopupHints(
				signSelectionEnabledRule.getOpenLevelsCount() < 5);

		drawView.getThread().setOnNextStepInProgram(
				new OnNextStepInProgram() {

					@Override
					public void nextPlease() {
						// Properties are saved before any follow-up activity is started.
						saveStatePrefs();

						final int[] charProgram = addCharToProgram(selectedCharFinal);
						// Looks only for a sign whose use is FRESHOPENED after the updated
						// program.
						SignSelectionEnabledRule signSelectionEnabledRule = new SignSelectionEnabledRule(
								SignRepo.getInstance()
										.getAllSignsMain(), props, getIntent().getBooleanExtra("fullContent", false));

						final Sign freshOpened = signSelectionEnabledRule
								.getNextSign(charProgram, SignSelectionEnabledRule.SignUse.FRESHOPENED);

						// The dialog appears only once the chime has finished; its click starts
						// DrawActivity for the newly opened char.
						if (freshOpened != null) {
							
							final FreshOpenedCharDialog d = new FreshOpenedCharDialog();
							d.setOnClickListener(new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(DrawActivity.this,
											DrawActivity.class);
									intent.putExtra(INTENT_SELECTED_CHAR,
											freshOpened.getCharCode());
									startNextActivity(intent, charProgram, module);
								}
							});
							
							drawView.getThread().getBookvaMediaPlayer().playMagicChime(new OnPlayCompletionListener() {
								
								@Override
								public void onCompletion() {
									d.show(getFragmentManager(), "freshOpenedCharDialog");
								}
							});
						} else {

							Intent intent;
							Log.d(TAG, "Inspecting getIntent(): "
									+ getIntent().getComponent()
											.getPackageName() + ", "
									+ getIntent().getComponent().getClassName());
							// A mini game is chosen when the MINI_GAMES feature is on and either
							// the last success is at least 75% and the coin flip is false, or this
							// intent targets the DrawActivity class. For example, 80% with
							// nextBoolean() false gives a game.
							if (Features.i().MINI_GAMES
									&& ((levelProgress != null
											&& levelProgress
													.getLastSuccessPercent() >= 75 && !random
												.nextBoolean()) || getIntent()
											.getComponent()
											.getClassName()
											.equals(
													"eu.fenteno.bookva3.activities.DrawActivity"))) {
								intent = new Intent(DrawActivity.this,
										MoguWelcomeActivity.class);

								int nextGameActivityId = getNextGameActivityId();

								intent.putExtra(BaseMoguWelcomeActivity.INTENT_NEXT_ACTIVITY_ID, nextGameActivityId);
											
								intent.putExtra(BaseMoguWelcomeActivity.INTENT_WELCOME_STATIC_TEXT, new String[]{getResources().getString(R.string.welcomeGame)});
								intent.putExtra(BaseMoguWelcomeActivity.INTENT_WELCOME_DYNAMIC_TEXT, new String[]{getGameName(nextGameActivityId)});
							} else {
								Log.d(TAG,
										"Repeat DrawActivity "
												+ DrawActivity.this
														.getIntent()
														.getComponent()
														.getPackageName());
								
								// No INTENT_SELECTED_CHAR is set, so the new instance reads -1 and
								// takes the next sign from the program.
								intent = new Intent(DrawActivity.this, DrawActivity.class);
								
							}
							
							startNextActivity(intent, charProgram, module);
						}
					}
				});
	}

	/**
	 * Adds the shared extras: the program, the module id and the incoming full-content flag.
	 */
	private void startNextActivity(Intent intent, int[] charProgram, Module module) {
		intent.putExtra(INTENT_CHAR_PROGRAM, charProgram);
		intent.putExtra(INTENT_SELECTED_MODULE_ID, module.toId());
		intent.putExtra("fullContent",
				getIntent().getBooleanExtra("fullContent", false));
		Log.d(TAG, "startNextActivity() "+intent);
		startActivity(intent);
	}
	
	// Picks a mini game by the current time; the third game (id 2) needs the full content
	private int getNextGameActivityId() {
		// The game is chosen from the clock modulo 2 or 3. For example, 1000 ms with 3 games gives
		// 1, which maps to id 4; with 2 games it gives 0, which maps to id 3.
		long current = System.currentTimeMillis();
		int gameAmount = getIntent().getBooleanExtra("fullContent", false) ? 3 : 2;
		switch ((int) (current % gameAmount)) {
		case 0:
			return 3;
		case 1:
			return 4;
		default:
			return 2;
		}
	}

	/**
	 * Ids other than the two named constants fall back to the B15 name.
	 */
	private String getGameName(int gameActivity) {
		int resourceId;
		switch (gameActivity) {
		case BaseMoguWelcomeActivity.NEXT_ACT_FURZBOMBE:
			resourceId = R.string.furzbombe_name;
			break;
		case BaseMoguWelcomeActivity.NEXT_ACT_MEMORY:
			resourceId = R.string.memory_name;
			break;
		default:
			resourceId = R.string.b15_name;
			break;
		}
		// Uppercased with Locale.US so the result does not depend on the device's locale rules.
		return getResources().getString(resourceId).toUpperCase(Locale.US); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_draw, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Persists the properties after super.onDestroy, just as onPause does.
		saveStatePrefs();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveStatePrefs();
	}

	private void saveStatePrefs() {
		props.save(getSharedPreferences("BookvaProps", MODE_PRIVATE));
	}

	/**
	 * Appends the char unless it is already the last entry. For example, [65,66] with 66 is
	 * returned unchanged as the same array, while with 67 it becomes a new [65,66,67]. A null or
	 * empty program gives [char].
	 */
	private int[] addCharToProgram(int selectedChar) {
		int[] current = getIntent().getIntArrayExtra(INTENT_CHAR_PROGRAM);
		int[] charProgram;

		if (current == null || current.length == 0) {
			charProgram = new int[] { selectedChar };
		} else {
			if (current[current.length - 1] == selectedChar) {
				charProgram = current;
			} else {
				charProgram = Arrays.copyOf(current, current.length + 1);
				charProgram[current.length] = selectedChar;
			}
		}

		return charProgram;
	}
}
