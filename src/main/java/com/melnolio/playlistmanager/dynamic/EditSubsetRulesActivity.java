package com.melnolio.playlistmanager.dynamic;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melnolio.playlistmanager.R;
import com.melnolio.playlistmanager.PlaylistUtils;

import java.util.ArrayList;

/**
 * Edits a subset's rules, stored like dynamic playlists but under "ss_<id>_..." keys and listed in
 * "key_subsets_ids"; subsets have no live-updating flag.
 */
public class EditSubsetRulesActivity extends EditDynamicPlaylistActivity
		implements View.OnClickListener {
	protected int subsetId = -1;

	/**
	 * Loads and displays the rules from the Shared Preferences and sets up the
	 * views accordingly.
	 */
	@Override
	protected void loadRules() {
		int type;
		String keyPrefix;
		int count;
		String ruleKeyPrefix;

		keyPrefix = "ss_" + subsetId + "_";

		setTitle(preferences.getString(keyPrefix + "name", ""));
		playlistNameEdit.setText(preferences.getString(keyPrefix
				+ "name", ""));
		matchAllCheckBox.setChecked(preferences.getBoolean(keyPrefix
				+ "matchall", true));

		count = preferences.getInt(keyPrefix + "count", 0);
		for (int i = 0; i < count; i++) {
			ruleKeyPrefix = keyPrefix + "r" + i + "_";
			type = preferences.getInt(ruleKeyPrefix + "type", 0);
			rulesAdapter.add(new DynamicValue(type, preferences.getInt(
					ruleKeyPrefix + "oper", 0), preferences
					.getString(ruleKeyPrefix + "text", "")));
		}
	}

	/**
	 * Saves the current rules to Shared Preferences.
	 */
	@Override
	protected void saveRules() {
		String keyPrefix;
		DynamicValue dv;

		// first remove all old rules
		keyPrefix = "ss_" + subsetId + "_";
		// Uses the old stored count, which is still in place because the new count is written only
		// after the removals are committed.
		for (int i = 0; i < preferences.getInt(keyPrefix + "count", 0); i++) {
			String ruleKeyPrefix = keyPrefix + "r" + i + "_";
			preferencesEditor.remove(ruleKeyPrefix + "type");
			preferencesEditor.remove(ruleKeyPrefix + "oper");
			preferencesEditor.remove(ruleKeyPrefix + "text");
		}
		// Committed before the new values so fewer rules leave no stale rule keys.
		preferencesEditor.commit();

		// Add conditions
		preferencesEditor.putString(keyPrefix
				+ "name", playlistNameEdit.getText()
				.toString());
		preferencesEditor.putBoolean(keyPrefix
				+ "matchall", matchAllCheckBox.isChecked());
		preferencesEditor.putInt(keyPrefix
				+ "count", rulesAdapter.getCount());

		for (int i = 0; i < rulesAdapter.getCount(); i++) {
			String ruleKeyPrefix = keyPrefix + "r" + i + "_";
			dv = rulesAdapter.getItem(i);
			preferencesEditor.putInt(ruleKeyPrefix + "type",
					dv.type);
			preferencesEditor.putInt(ruleKeyPrefix + "oper",
					dv.getOperator());
			preferencesEditor.putString(ruleKeyPrefix + "text",
					dv.text);
		}
		preferencesEditor.commit();
	}

	/**
	 * Saves the current rules and closes the activity, or deletes the subset
	 * if it has no rules left.
	 */
	@Override
	protected void viewPlaylist() {
		// Empty rules are dropped first so a subset holding only empty rules is deleted.
		removeEmptyRules();

		String keyPrefix = "ss_" + subsetId + "_";

		if (rulesAdapter.getCount() == 0) {
			// Remove the whole subset if there are no rules at all
			String ruleKeyPrefix;
			for (int i = 0; i < preferences.getInt(keyPrefix + "count", 0); i++) {
				ruleKeyPrefix = keyPrefix + "r" + i + "_";
				preferencesEditor.remove(ruleKeyPrefix + "type");
				preferencesEditor.remove(ruleKeyPrefix + "oper");
				preferencesEditor.remove(ruleKeyPrefix + "text");
			}
			preferencesEditor.remove(keyPrefix + "name");
			preferencesEditor.remove(keyPrefix + "count");
			preferencesEditor.remove(keyPrefix + "matchall");

			// remove the rule from the list
			ArrayList<Integer> ids = PlaylistUtils.parseIdList(preferences
					.getString("key_subsets_ids", "[]"));
			// Expects the subset id to be in the stored list; an index of -1 would throw.
			ids.remove(ids.indexOf(Integer.valueOf(subsetId)));
			preferencesEditor.putString("key_subsets_ids",
					ids.toString());
			preferencesEditor.commit();

			Toast.makeText(this, getString(R.string.toast_deleted_empty_subset),
					Toast.LENGTH_SHORT).show();
			// Pass finish off to the super class
			finishWithoutSaving();
		} else {
			// An empty name keeps the activity open and saves nothing.
			if ("".equals(playlistNameEdit.getText().toString())) {
				Toast.makeText(this, getString(R.string.toast_subset_name_empty),
						Toast.LENGTH_SHORT).show();
			} else {
				// Save changes
				saveRules();
				finish();
			}
		}
	}

	/**
	 * Reads the subset ID from the intent and then loads rules.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (intent.hasExtra("subset_id")) {
			subsetId = intent.getIntExtra("subset_id", 0);
		} else {
			// Something's gone wrong if it was launched without an Extra
			super.finish();
		}

		// Subsets have no live flag, so the checkbox is hidden and its key is never saved.
		liveUpdatingCheckBox.setVisibility(View.GONE);
		viewPlaylistButton.setText(R.string.button_save);
		loadRules();
	}
}
