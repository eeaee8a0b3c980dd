package eu.fenteno.bookva3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.boogameslib.util.modules.ModuleConfiguration;
import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.components.BaseAskForIabDialog;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.util.Features;
import eu.fenteno.mogulib2.util.Log;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Provides access to the navigation drawer for Bookva.
 * 
 */
public abstract class BaseNavDrawerActivity extends AppCompatActivity implements
		NaviItemAdapter.OnItemClickListener {

	private static final String TAG = "BaseNavDrawerActivity";

	private DrawerLayout mDrawerLayout;
	private RecyclerView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mNaviItemTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses supply the layout, and it must hold a DrawerLayout with id drawer_layout and
		// a RecyclerView with id left_drawer, because both are cast and used right below.
		setContentView(getActivityContentViewId());

		// Both titles start as the activity title; mTitle later follows setTitle and is shown
		// while the drawer is closed.
		mTitle = mDrawerTitle = getTitle();
		mNaviItemTitles = getResources().getStringArray(R.array.navi_items_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (RecyclerView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		// set up the drawer's list with items and click listener

		mDrawerList.setHasFixedSize(true);

		mDrawerList.setAdapter(new NaviItemAdapter(mNaviItemTitles, this));

		// enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		null, /* nav drawer icon to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};
		// Registering the toggle as listener is what swaps the titles on open and close.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Registers the module's shape asset under the module id in the shared MODULE_REPOS, then
     * makes that repo the global SignRepo instance that later SignRepo.getInstance() calls return.
     * If the asset cannot be opened, the trace is printed and the previous instance stays in
     * place.
     */
    protected void loadRepo(Module module) {
        SignRepo repo;
        try {
            BaseActivity.MODULE_REPOS.addRepo(getAssets().open(
                    "shapes/"+module.getSource()), module.toId());
            repo = BaseActivity.MODULE_REPOS.getRepo(module.toId());
            SignRepo.setInstance(repo);
            Log.d(TAG, "Repo initialized: " + repo.getTotalCharCount());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/* The click listener for items in the navigation drawer */
	@Override
	public void onClick(View view, int position) {
		selectItem(position);
	}

	/**
	 * Positions are indexes into navi_items_array, so the cases below must follow that array's
	 * order. Full content counts as granted if either the intent extra or the feature flag says
	 * so.
	 */
	private void selectItem(int position) {

		boolean fullContent = getIntent().getBooleanExtra("fullContent", false)
				|| isFullContent();

		// Position 1 is the upgrade entry. With full content it only shows an alert; otherwise the
		// dialog's callback reopens sign selection with the same module id.
		if (position == 1) {
			if (fullContent) {
				alert(getResources().getString(
						R.string.already_full_version_alert));
			} else {
				BaseAskForIabDialog askForIabDialog = new BaseAskForIabDialog();
				askForIabDialog.setCallback(new BaseAskForIabDialog.Callback() {

					@Override
					public void callback(Activity activity) {
						Intent intent = new Intent(BaseSignSelectionActivity.START_ACTION);
						intent.putExtra("selectedModuleId", getIntent()
								.getStringExtra("selectedModuleId"));
						startActivity(intent);
					}
				});
				askForIabDialog.show(getFragmentManager(), "askForIab");
			}
		} else {

			Class activityClass = null;
			String action = null;

			switch (position) {
			case 0:
				action = BaseSignSelectionActivity.START_ACTION;
				break;
			case 2:
				activityClass = eu.fenteno.bookva3.activities.ModuleSelectionActivity.class;
				break;
			case 3:
				activityClass = eu.fenteno.bookva3.activities.FurzBombeActivity.class;
				break;
			case 4:
				activityClass = eu.fenteno.bookva3.activities.MemoryActivity.class;
				break;
			case 5:
				if (fullContent) {
					activityClass = eu.fenteno.bookva3.activities.B15Activity.class;
				} else {
					alert(getResources()
							.getString(R.string.only_in_full_version));
				}
				break;
			case 6:
				activityClass = eu.fenteno.bookva3.activities.LicensesActivity.class;
				break;

			default:
				break;
			}

			// Positions that set neither a class nor an action, such as 5 without full content or
			// anything past 6, start nothing and keep the title.
			if (activityClass != null || action != null) {

				Intent intent = null;
				if (activityClass != null) {
					intent = new Intent(this, activityClass);
				} else {
					// Sign selection is reached by its action string, not by class, so whichever
					// activity handles START_ACTION opens.
					intent = new Intent(action);
				}
				// The module id is passed on unchanged; if it is null here, the next screen falls
				// back through getModule.
				intent.putExtra("selectedModuleId", getIntent()
						.getStringExtra("selectedModuleId"));
				startActivity(intent);

				// Update the title; the drawer is closed below
				setTitle(mNaviItemTitles[position]);
			}
		}

		// The drawer closes for every position, including those that only show an alert.
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Kept in mTitle so onDrawerClosed can restore it after the drawer showed mDrawerTitle.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Same asset path that loadRepo opens.
	 */
	protected String getPropertyPath(Module module) {
		return "shapes/" + module.getSource();
	}

	protected Module getDefaultModule() {
		Locale locale = getResources().getConfiguration().locale;
		List<Module> modules = ModuleConfiguration
				.getModulesForLocale(locale);
		// A locale with no modules gets MODULE_CHAR_EN; otherwise the first listed module is used.
		return modules.isEmpty() ? ModuleConfiguration.MODULE_CHAR_EN : modules.get(0);
	}

	/**
	 * Resolution order is the intent's selectedModuleId, then the id saved in the "BookvaProps"
	 * preferences, then the locale default. An id that ModuleConfiguration does not know also
	 * falls back to the default.
	 */
	protected Module getModule() {
		String selectedModuleId = getIntent().getStringExtra(
				"selectedModuleId");
		if (selectedModuleId == null) {
			BookvaProperties props = AbstractProperties
					.getPropertiesInstance(getSharedPreferences(
							"BookvaProps", MODE_PRIVATE),
							SignRepo.getInstance());
			selectedModuleId = props.getSelectedModuleId();
		}
		Module selectedModule = null;
		if (selectedModuleId != null) {
			selectedModule = ModuleConfiguration.getModuleById(
					selectedModuleId);
		}
		selectedModule = selectedModule != null ? selectedModule
				: getDefaultModule();
		return selectedModule;
	}
	
	protected void alert(String msg) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(msg);
		// A null listener still dismisses the dialog when the button is pressed.
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

    protected boolean isFullContent() {
        return Features.i().ALL_SIGNS_ACCESSIBLE;
    }

    protected abstract int getActivityContentViewId();
}
