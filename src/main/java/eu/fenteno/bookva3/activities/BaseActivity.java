/*
 * Base for the app's screens. It resolves which letter module is active, loads that module's sign
 * repository and makes it SignRepo's current instance, and reads the stored properties.
 * createSelectionEnabledRule and readProperties use SignRepo.getInstance, so they depend on
 * initRepo having run first.
 */
package eu.fenteno.bookva3.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.fenteno.boogameslib.IntentConstants;
import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.boogameslib.util.modules.ModuleConfiguration;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.util.SignSelectionEnabledRule;
import eu.fenteno.mw.shapes.repo.MultiSignRepo;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity implements IntentConstants {

	/**
	 * Each module's signs, loaded once; the module a screen is shown for becomes SignRepo's
	 * instance.
	 */
	static final MultiSignRepo MODULE_REPOS = new MultiSignRepo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initRepo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on resume so that returning to this screen makes its module current again after
		// another screen switched SignRepo.
		initRepo();
	}

	protected void initRepo() {
		initRepo(getModule());
	}

	protected void initRepo(Module module) {
		try {
			MODULE_REPOS.addRepo(getAssets().open(getPropertyPath(module)), module.toId());
			SignRepo.setInstance(MODULE_REPOS.getRepo(module.toId()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected String getPropertyPath(Module module) {
		return "shapes/" + module.getSource();
	}

	protected Module getDefaultModule() {
		Locale locale = getResources().getConfiguration().locale;
		List<Module> modules = ModuleConfiguration.getModulesForLocale(locale);
		// Takes the first module for the device language, so a Korean device gets the Hangul
		// module; it falls back to English, for example on a French device.
		return modules.isEmpty() ?
				ModuleConfiguration.MODULE_CHAR_EN
				: modules.get(0);
	}

	/**
	 * Resolution order is the id in the launching intent, then the id saved in preferences, then
	 * the device-language default; an id that matches no module also falls back to the default.
	 */
	protected Module getModule() {
		String selectedModuleId = getIntent().getStringExtra(INTENT_SELECTED_MODULE_ID);
		if (selectedModuleId==null) {
			selectedModuleId = AbstractProperties.readSelectedModuleId(getSharedPreferences("BookvaProps", 0));
		}
		Module selectedModule = null;

		if (selectedModuleId!=null) {
			selectedModule = ModuleConfiguration.getModuleById(selectedModuleId);
		}

		return selectedModule!=null ? selectedModule : getDefaultModule();
	}

	protected SignSelectionEnabledRule createSelectionEnabledRule() {
		final BookvaProperties props = readProperties();
		final boolean fullContent = getIntent().getBooleanExtra("fullContent", false);
		final SignSelectionEnabledRule selectionEnabledRule = new SignSelectionEnabledRule(SignRepo.getInstance().getAllSignsMain(), props, fullContent);

		return selectionEnabledRule;
	}

	protected BookvaProperties readProperties() {
		return AbstractProperties.getPropertiesInstance(getSharedPreferences("BookvaProps", 0), SignRepo.getInstance());
	}
}
