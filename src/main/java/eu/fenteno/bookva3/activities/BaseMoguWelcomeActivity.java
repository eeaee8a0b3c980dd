/*
 * Welcome screen that shows animated text and, on a tap, opens the next screen chosen by the
 * launching intent. On resume it resolves the active module, loads its repo and configures the
 * welcome thread from the intent's texts and target. It then installs a click listener that
 * forwards the module id, char program, selected char and content flag. The listener captures the
 * module resolved here, so the next screen receives the same module id.
 */
package eu.fenteno.bookva3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.boogameslib.util.modules.ModuleConfiguration;
import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.welcome.OnClickListener;
import eu.fenteno.bookva3.welcome.WelcomeView;
import eu.fenteno.bookva3.welcome.WelcomeViewThread;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.repo.SignRepo;

public class BaseMoguWelcomeActivity extends BaseActivity {

	public static final String TAG = "MoguWelcomeActivity";

	/**
	 * Values for INTENT_NEXT_ACTIVITY_ID; a missing or unknown value leads to sign selection.
	 */
	public static final int NEXT_ACT_SIGN_SELECTION = 1;
	public static final int NEXT_ACT_B15 = 2;
	public static final int NEXT_ACT_FURZBOMBE = 3;
	public static final int NEXT_ACT_MEMORY = 4;
	public static final String INTENT_NEXT_ACTIVITY_ID = "WELCOME_NEXT_ACTIVITY_ID";
	public static final String INTENT_WELCOME_DYNAMIC_TEXT = "WELCOME_DYNAMIC_TEXT";
	public static final String INTENT_WELCOME_STATIC_TEXT = "WELCOME_STATIC_TEXT";

	private WelcomeView welcomeView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Same resolution as BaseActivity.getModule, except that the stored id is read through a
		// properties instance.
		String selectedModuleId = getIntent().getStringExtra(INTENT_SELECTED_MODULE_ID);
		if (selectedModuleId==null) {
			BookvaProperties props = AbstractProperties.getPropertiesInstance(getSharedPreferences("BookvaProps", 0), SignRepo.getInstance());
			selectedModuleId = props.getSelectedModuleId();
		}
		Module selectedModule = null;

		if (selectedModuleId!=null) {
			selectedModule = ModuleConfiguration.getModuleById(selectedModuleId);
		}
		final Module module = selectedModule!=null ? selectedModule : getDefaultModule();
		Log.d(TAG, "module: " + module.toId());

		initRepo(module);


		welcomeView = (WelcomeView)findViewById(R.id.WelcomeView);
		WelcomeViewThread welcomeThread = welcomeView.getThread();
		String[] dynText = getIntent().getStringArrayExtra(INTENT_WELCOME_DYNAMIC_TEXT);
		// Both text arrays are optional and are passed to the thread only when present.
		if (dynText != null) {
			welcomeThread.setDynamicText(dynText);
		}

		String[] staticText = getIntent().getStringArrayExtra(INTENT_WELCOME_STATIC_TEXT);
		if (staticText != null) {
			welcomeThread.setStaticText(staticText);
		}

		final int nextId = getIntent().getIntExtra(INTENT_NEXT_ACTIVITY_ID, NEXT_ACT_SIGN_SELECTION);
		// Game targets get a 4000 duration, their own stroke widths and the doodle; sign selection
		// gets only its own stroke widths.
		if (nextId != NEXT_ACT_SIGN_SELECTION) {
			welcomeThread.setAnimationDuration(4000);
			welcomeThread.setStrokeWidth(0.65f, 0.8f);
			welcomeThread.setPlayDoodle(true);
		}
		else {
			welcomeThread.setStrokeWidth(0.8f, 0.6f);
		}

		welcomeThread.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick() {
				final Intent intent;

				switch(nextId) {
					case NEXT_ACT_B15:
						intent = new Intent(BaseMoguWelcomeActivity.this, B15Activity.class);
						break;
					case NEXT_ACT_FURZBOMBE:
						intent = new Intent(BaseMoguWelcomeActivity.this, FurzBombeActivity.class);
						break;
					case NEXT_ACT_MEMORY:
						intent = new Intent(BaseMoguWelcomeActivity.this, MemoryActivity.class);
						break;
					default:
						// Sign selection is opened through its intent action rather than through a
						// class.
						intent = new Intent(BaseSignSelectionActivity.START_ACTION);
				}

				intent.putExtra(INTENT_SELECTED_MODULE_ID, module.toId());
				// Extras missing from this screen's intent are passed on as defaults: a null
				// program, selected char -1 and content flag false.
				intent.putExtra(INTENT_CHAR_PROGRAM, getIntent().getIntArrayExtra(INTENT_CHAR_PROGRAM));
				intent.putExtra(INTENT_SELECTED_CHAR, getIntent().getIntExtra(INTENT_SELECTED_CHAR, -1));
				intent.putExtra("fullContent", getIntent().getBooleanExtra("fullContent", false));
				Log.d(TAG, "WelcomeActivity - start Activity " + intent);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
