package eu.fenteno.bookva3.activities;

import android.os.Bundle;

import eu.fenteno.boogameslib.IntentConstants;

/**
 * The sign selection, started by {@link BaseSignSelectionActivity#START_ACTION}. A screen that
 * is not the sign selection asks for the purchase by starting it with the "performPurchase" extra.
 */
public class SignSelectionActivity extends BaseSignSelectionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only after the base setup in super.onCreate; without the extra the screen opens
		// normally.
		if (getIntent().getBooleanExtra(IntentConstants.INTENT_PEFORM_PURCHASE, false)) {
			performPurchase();
		}
	}
}
