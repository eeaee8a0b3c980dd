/*
 * Shows the sign selection screen for one module. The module comes from the intent extra, then the
 * stored properties, then a locale default, and its shape repo is loaded into the shared SignRepo
 * instance. This is done in onCreate before the drawer layout is built, and again on every resume.
 * Each resume passes the main signs, sorted by char code, to the selection view's thread. It then
 * builds an enable rule and a listener. Depending on the tapped sign's use, the listener opens the
 * drawing screen, a purchase dialog or an info dialog.
 */
package eu.fenteno.bookva3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.components.BaseAskForIabDialog;
import eu.fenteno.bookva3.components.ClosedSignInfoDialog;
import eu.fenteno.bookva3.components.RedirectToIabInOptionsDialog;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.signselection.OnSignSelectionListener;
import eu.fenteno.bookva3.signselection.SignSelectionThread;
import eu.fenteno.bookva3.signselection.SignSelectionView;
import eu.fenteno.bookva3.util.Features;
import eu.fenteno.bookva3.util.SignSelectionEnabledRule;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.Sign;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.util.Arrays;
import java.util.Comparator;

public abstract class BaseSignSelectionActivity extends BaseNavDrawerActivity {

	protected final static String TAG = BaseSignSelectionActivity.class.getName();
	
	/**
	 * Implicit intent action that the drawer and DrawActivity use to return to this screen.
	 */
	public static final String START_ACTION = "eu.fenteno.bookva3.StartSignSelectionAction";
	/**
	 * Int extra with the char code to preselect; a missing extra is read as -1, meaning no
	 * preselection.
	 */
	public static final String INTENT_CURRENT_SELECTED_CHAR = "currentSelectedChar";

	protected Module selectedModule;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The module and its repo are set up before super.onCreate sets the content view and
		// drawer.
		selectedModule = getModule();
        loadRepo(selectedModule);
        loadIab(selectedModule);
		super.onCreate(savedInstanceState);
	}

    @Override
    protected int getActivityContentViewId() {
        return R.layout.activity_sign_selection;
    }
	
	/**
	 * Empty hook called once from onCreate with the resolved module; subclasses may override it.
	 */
	protected void loadIab(Module module) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resolved and loaded again on each resume, so SignRepo.getInstance() below returns the
		// repo of the module chosen now.
		selectedModule = getModule();
        loadRepo(selectedModule);
		
		final SignSelectionView charSelectionView = (SignSelectionView) findViewById(R.id.charSelectionView);
		SignSelectionThread charSelectionThread = charSelectionView.getThread();
		Sign[] signs = SignRepo.getInstance().getAllSignsMain();
		// Ascending char code order via subtraction; for example 66 minus 65 is positive, so 'B'
		// sorts after 'A'.
		Arrays.sort(signs, new Comparator<Sign>() {

			@Override
			public int compare(Sign lhs, Sign rhs) {
				return lhs.getCharCode() - rhs.getCharCode();
			}
		});
		charSelectionThread.setSigns(signs);

		// Runs after setSigns, so the rule is built from the sorted signs on the thread rather
		// than the repo fallback.
		loadPaidDependentContent();

		int selectedChar = getIntent().getIntExtra(INTENT_CURRENT_SELECTED_CHAR, -1);
		if (selectedChar != -1) {
			charSelectionThread.setSelectedSignCharCode(selectedChar);
		}
	}

    /**
     * Can also run on its own; if the thread has no signs yet, the repo's main signs are used for
     * the rule.
     */
    protected void loadPaidDependentContent() {
        final SignSelectionView charSelectionView = (SignSelectionView) findViewById(R.id.charSelectionView);
        SignSelectionThread charSelectionThread = charSelectionView.getThread();

        Log.d(TAG, "loadPaidDependentContent()");
        final BookvaProperties props = AbstractProperties
                .getPropertiesInstance(getSharedPreferences(
                                "BookvaProps", MODE_PRIVATE),
                        SignRepo.getInstance());

        // Read once while wiring, so the listener keeps this value until the content is loaded
        // again.
        final boolean dontAskForIab = props.isDontAskForIab();

        charSelectionThread.setProps(props);

        Sign[] signs = charSelectionThread.getSigns();
        if (signs == null) {
            signs = SignRepo.getInstance().getAllSignsMain();
        }
        final SignSelectionEnabledRule signSelectionEnabledRule = new SignSelectionEnabledRule(signs, props, isFullContent());
        charSelectionThread
                .setSignSelectionEnabled(signSelectionEnabledRule);

        charSelectionThread
                .setListener(new OnSignSelectionListener() {

                    @Override
                    public void onSelect(Sign selectedSign) {

                        // DISABLED signs lead to a purchase dialog, or to the options-redirect
                        // dialog if the user chose not to be asked. Open signs start DrawActivity
                        // with the char, the module id and the full-content flag. Any other use
                        // shows the closed-sign info dialog.
                        SignSelectionEnabledRule.SignUse use = signSelectionEnabledRule.getUse(selectedSign);
                        if (use == SignSelectionEnabledRule.SignUse.DISABLED) {
                            if (dontAskForIab) {
                                new RedirectToIabInOptionsDialog()
                                        .show(getFragmentManager(), "redirectIabOptions");
                            } else {
                                new BaseAskForIabDialog(
                                ).show(getFragmentManager(), "askForIabDialog");
                            }
                        } else if (use.isOpen()){
                            Intent intent = new Intent(BaseSignSelectionActivity.this,
                                    DrawActivity.class);
                            intent.putExtra("selectedChar",
                                    selectedSign.getCharCode());
                            intent.putExtra("selectedModuleId", selectedModule.toId());
                            intent.putExtra("fullContent", isFullContent());

                            startActivity(intent);
                        } else {
                            new ClosedSignInfoDialog().show(getFragmentManager(),
                                    "closedInfoDialog");
                        }


                    }
                });

        // Set last, after props, rule and listener are in place on the thread.
        charSelectionThread.setCurrentPositionChanged(true);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * true hides the content frame and shows the wait view; false does the reverse.
	 */
	protected void setWaitScreen(boolean set) {
		findViewById(R.id.ssel_content_frame).setVisibility(
				set ? View.GONE : View.VISIBLE);
		findViewById(R.id.ssel_screen_wait).setVisibility(
				set ? View.VISIBLE : View.GONE);
	}

    @Override
    protected boolean isFullContent() {
        return Features.i().ALL_SIGNS_ACCESSIBLE;
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void performPurchase() {}

}
