package eu.fenteno.bookva3.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.fenteno.bookva3.R;

/**
 * Shows the licences of the libraries the app ships.
 */
public class LicensesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All content comes from the layout; no state is kept or restored.
		setContentView(R.layout.activity_licenses);
	}
}
