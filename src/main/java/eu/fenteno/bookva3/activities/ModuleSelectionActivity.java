/*
 * Builds the module list. On creation it loads each available module's sign repository from the
 * app assets into the shared MultiSignRepo, then shows the modules with the device language first.
 * Each row binds the module name and hands that module's repo to the preview view's thread. A tap
 * makes the repo the current SignRepo, stores the module id in the saved properties and starts
 * sign selection by its action.
 */
package eu.fenteno.bookva3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.fenteno.boogameslib.util.modules.Module;
import eu.fenteno.boogameslib.util.modules.ModuleConfiguration;
import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.bookva3.modules.ModuleItemView;
import eu.fenteno.mw.shapes.repo.MultiSignRepo;
import eu.fenteno.mw.shapes.repo.SignRepo;

import java.io.IOException;
import java.util.List;

/**
 * Lists the modules, the device language's first, each with its name and a preview of its first
 * signs. Choosing one stores it and opens the sign selection with its signs.
 */
public class ModuleSelectionActivity extends BaseNavDrawerActivity {

	/**
	 * Static repo shared with other activities, so repos added here stay reachable after this
	 * screen is gone.
	 */
	private final MultiSignRepo multiSignRepo = BaseActivity.MODULE_REPOS;
	private ArrayAdapter<Module> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final List<Module> modules = ModuleConfiguration.getSortedAvailable(
				getResources().getConfiguration().locale.getLanguage());
		for (Module module : modules) {
			try {
				multiSignRepo.addRepo(getAssets().open(getPropertyPath(module)), module.toId());
			} catch (IOException e) {
				// A module whose asset fails to open is only logged; it still appears in the list.
				e.printStackTrace();
			}
		}
		// Flagged as initialized even when some modules failed to load.
		multiSignRepo.setInitialized(true);

		adapter = new ArrayAdapter<Module>(this, R.layout.module_item, modules) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.module_item, parent, false);
				Module module = getItem(position);
				((TextView) row.findViewById(R.id.module_name)).setText(module.getName());
				// The view makes a new thread for each surface, so the repo is handed on at each bind.
				((ModuleItemView) row.findViewById(R.id.module_preview)).getThread()
						.setSignRepo(multiSignRepo.getRepo(module.toId()));
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.module_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectModule(modules.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding every visible row hands the repos to any preview threads created since the
		// last bind.
		adapter.notifyDataSetChanged();
	}

	private void selectModule(Module module) {
		// The chosen module's repo is made current before its settings are read.
		SignRepo.setInstance(multiSignRepo.getRepo(module.toId()));
		BookvaProperties props = AbstractProperties.getPropertiesInstance(
				getSharedPreferences("BookvaProps", MODE_PRIVATE), SignRepo.getInstance());
		props.setSelectedModuleId(module.toId());
		// Written back at once, so the choice outlasts this screen.
		props.save(getSharedPreferences("BookvaProps", MODE_PRIVATE));

		Intent intent = new Intent(BaseSignSelectionActivity.START_ACTION);
		// The module id also travels as an extra, under the literal key "selectedModuleId".
		intent.putExtra("selectedModuleId", module.toId());
		startActivity(intent);
	}

	@Override
	protected int getActivityContentViewId() {
		return R.layout.activity_module_selection;
	}
}
