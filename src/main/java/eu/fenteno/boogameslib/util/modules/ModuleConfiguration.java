/*
 * Fixed registry of the four letter modules, with lookups by locale and by id and a sort that puts
 * one language first.
 */
package eu.fenteno.boogameslib.util.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ModuleConfiguration {

	public static final Module MODULE_CHAR_RU = new Module(new Locale("ru"), "char", "Заглавные печатные буквы (Русский)", "char_ru_light.prop");
	/**
	 * The German and English modules share one source file but stay distinct through the language
	 * part of toId.
	 */
	public static final Module MODULE_CHAR_DE = new Module(Locale.GERMAN, "char", "Große Druckbuchstaben (Deutsch)", "char_lat_light.prop");
	public static final Module MODULE_CHAR_EN = new Module(Locale.ENGLISH, "char", "Large block letters (English)", "char_lat_light.prop");
	public static final Module MODULE_CHAR_KO = new Module(Locale.KOREAN, "char", "한글 자모 (Hangul)", "char_ko_hangul.prop");

	public static List<Module> ALL_MODULES = new ArrayList<Module>();

	static {
		ALL_MODULES.add(MODULE_CHAR_RU);
		ALL_MODULES.add(MODULE_CHAR_DE);
		ALL_MODULES.add(MODULE_CHAR_EN);
		ALL_MODULES.add(MODULE_CHAR_KO);
	}

	public static List<Module> getModulesForLocale(Locale locale) {
		final List<Module> result = new ArrayList<Module>(2);
		for(Module module :ALL_MODULES) {
			// Languages are compared lowercased; when nothing matches, the list comes back empty.
			if (module.getLocale().getLanguage().toLowerCase().equals(locale.getLanguage().toLowerCase())) {
				result.add(module);
			}
		}
		return result;
	}

	public static List<Module> getSortedAvailable(final String myLang) {
		// Sorts a copy holding every module, whether marked available or not, so ALL_MODULES keeps
		// its own order.
		List<Module> result = new ArrayList<Module>(ALL_MODULES);
		Collections.sort(result, new Comparator<Module>() {
			@Override
			public int compare(Module lhs, Module rhs) {
				// Modules in myLang come first and the rest follow Module.compareTo; for en with
				// default priorities the order is en, de, ko, ru.
				return lhs.getLanguage().equals(myLang) && !rhs.getLanguage().equals(myLang) ?
						-1
						: !lhs.getLanguage().equals(myLang) && rhs.getLanguage().equals(myLang) ?
						1
						: lhs.compareTo(rhs);
			}
		});
		return result;
	}

	public static Module getModuleById(String moduleId) {
		Module result = null;
		for(Module module : ModuleConfiguration.ALL_MODULES) {
			// Returns the first module whose id matches, or null for an unknown id.
			if (module.toId().equals(moduleId)) {
				result = module;
				break;
			}

		}
		return result;
	}
}
