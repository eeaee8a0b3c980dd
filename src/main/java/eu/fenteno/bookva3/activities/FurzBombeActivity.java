/*
 * Mini game screen that picks its signs through SignSelectionEnabledRule and moves on when the
 * game thread asks for the next step. With a char program in the launching intent, the program
 * continues in DrawActivity; without one, the same game starts again. Both cases carry the
 * fullContent flag and the selected module id forward.
 */
package eu.fenteno.bookva3.activities;

import android.content.Intent;

import eu.fenteno.boogameslib.OnNextStepInProgram;
import eu.fenteno.boogameslib.furzbombe.AbstractFurzBombeActivity;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.util.SignSelectionEnabledRule;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.util.List;

public class FurzBombeActivity extends AbstractFurzBombeActivity {

	private static final String TAG = "FurzBombeActivity";

	@Override
	protected void onResume() {
		super.onResume();
		getGameThread().setOnNextStepInProgram(new OnNextStepInProgram() {
			@Override
			public void nextPlease() {
				final Intent intent;
				// getIntArrayExtra gives null when the extra is absent, which chooses the replay
				// branch.
				if (getIntent().getIntArrayExtra(INTENT_CHAR_PROGRAM)!=null) {
					intent = new Intent(FurzBombeActivity.this, DrawActivity.class);
					intent.putExtra(INTENT_CHAR_PROGRAM, getIntent().getIntArrayExtra(INTENT_CHAR_PROGRAM));
				}
				else {
					intent = new Intent(FurzBombeActivity.this, FurzBombeActivity.class);  // Same Activity again
				}
				intent.putExtra("fullContent", getIntent().getBooleanExtra("fullContent", false));
				intent.putExtra(INTENT_SELECTED_MODULE_ID, getIntent().getStringExtra(INTENT_SELECTED_MODULE_ID));
				startActivity(intent);
			}
		});
	}

	@Override
	protected List<Sign> getRandomSigns(int totalSigns, boolean fullContent) {
		// The cast needs props to hold a BookvaProperties, or it throws ClassCastException; the
		// rule draws from every main sign of the current SignRepo.
		SignSelectionEnabledRule rule = new SignSelectionEnabledRule(SignRepo.getInstance().getAllSignsMain(), (BookvaProperties) props,fullContent);

		return rule.getNextRandomSigns(getIntent().getIntArrayExtra(INTENT_CHAR_PROGRAM), totalSigns);
	}

	@Override
	protected String getHomeActivityAction() {
		return BaseSignSelectionActivity.START_ACTION;
	}

	@Override
	protected BookvaProperties readProperties() {
		// Mode 0 is MODE_PRIVATE, and this is the same "BookvaProps" file that
		// ModuleSelectionActivity saves to.
		return AbstractProperties.getPropertiesInstance(getSharedPreferences("BookvaProps", 0), SignRepo.getInstance());
	}
}
