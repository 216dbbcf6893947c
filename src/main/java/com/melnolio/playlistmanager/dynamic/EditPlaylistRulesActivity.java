package com.melnolio.playlistmanager.dynamic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.melnolio.playlistmanager.R;
import com.melnolio.playlistmanager.DialogHelper;
import com.melnolio.playlistmanager.PlaylistUtils;

import java.util.ArrayList;

/**
 * This activity displays and edits dynamic playlist rules. The user can also
 * add new rules, enable or disable the Match all functionality and rename the
 * playlist. Expects a playlist ID as an extra.
 */
public class EditPlaylistRulesActivity extends EditDynamicPlaylistActivity
		implements View.OnClickListener {
	/**
	 * Stays -1 only if the intent has no id extra, in which case the activity is finishing.
	 */
	protected int playlistId = -1;

	AlertDialog warningDialog = null;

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

		// Keys follow the layout "dp_<id>_<field>" with rules at "dp_<id>_r<i>_<field>".
		keyPrefix = "dp_" + playlistId + "_";

		setTitle(preferences.getString(keyPrefix + "name", ""));
		playlistNameEdit.setText(preferences.getString(keyPrefix
				+ "name", ""));
		matchAllCheckBox.setChecked(preferences.getBoolean(keyPrefix
				+ "matchall", true));
		liveUpdatingCheckBox.setChecked(preferences.getBoolean(keyPrefix
				+ "live", true));

		count = preferences.getInt(keyPrefix + "count", 0);
		// count decides how many rule key sets are read; rules beyond it are ignored.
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
		keyPrefix = "dp_" + playlistId + "_";
		// The loop reads the old count each pass, and it stays valid because the new count is only
		// put after the commit below.
		for (int i = 0; i < preferences.getInt(keyPrefix + "count", 0); i++) {
			String ruleKeyPrefix = keyPrefix + "r" + i + "_";
			preferencesEditor.remove(ruleKeyPrefix + "type");
			preferencesEditor.remove(ruleKeyPrefix + "oper");
			preferencesEditor.remove(ruleKeyPrefix + "text");
		}
		// Committing the removals before writing means a shrinking rule list leaves no stale rule
		// keys behind.
		preferencesEditor.commit();

		// Add conditions
		preferencesEditor.putString(keyPrefix + "name",
				playlistNameEdit.getText().toString());
		preferencesEditor.putBoolean(keyPrefix + "matchall",
				matchAllCheckBox.isChecked());
		preferencesEditor.putBoolean(keyPrefix + "live",
				liveUpdatingCheckBox.isChecked());
		preferencesEditor.putInt(keyPrefix + "count",
				rulesAdapter.getCount());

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
	 * Does a song query with the current rules and lets the user add the result
	 * as a playlist or delete the rules if they are empty. A list of the
	 * matching results is displayed.
	 */
	@Override
	protected void viewPlaylist() {
		final String playlistName = playlistNameEdit.getText().toString();

		// Empty rules are dropped first so a list of only empty rules counts as zero and deletes
		// the playlist.
		removeEmptyRules();

		if (rulesAdapter.getCount() == 0) {
			// Remove the whole playlist if there are no rules at all
			String keyPrefix = "dp_" + this.playlistId + "_";
			String ruleKeyPrefix;
			for (int i = 0; i < preferences.getInt(keyPrefix + "count", 0); i++) {
				ruleKeyPrefix = keyPrefix + "r" + i + "_";
				preferencesEditor.remove(ruleKeyPrefix + "type");
				preferencesEditor.remove(ruleKeyPrefix + "oper");
				preferencesEditor.remove(ruleKeyPrefix + "text");
			}
			preferencesEditor.commit();
			preferencesEditor.remove(keyPrefix + "name");
			preferencesEditor.remove(keyPrefix + "count");
			preferencesEditor.remove(keyPrefix + "matchall");
			preferencesEditor.remove(keyPrefix + "live");
			preferencesEditor.remove(keyPrefix + "over");

			// remove the rule from the list
			ArrayList<Integer> ids = PlaylistUtils
					.parseIdList(preferences.getString(
							"key_dynamic_playlists_ids", "[]"));
			// Assumes this id is in the stored list; if indexOf returns -1, remove(-1) throws.
			ids.remove(ids.indexOf(Integer.valueOf(this.playlistId)));
			preferencesEditor.putString("key_dynamic_playlists_ids",
					ids.toString());
			preferencesEditor.commit();

			Toast.makeText(this,
					getString(R.string.toast_deleted_empty_playlist),
					Toast.LENGTH_SHORT).show();
			// Pass finish off to the super class
			finishWithoutSaving();
			return;
		}

		// Create and display a playlist from the current rules

		// Save the rules first
		saveRules();
		// The rules are saved even when the name is empty; only the preview dialog is skipped.
		if (!"".equals(playlistName)) {
			final ArrayList ids = new ArrayList<>();
			ArrayList names = new ArrayList<>();
			Cursor result = PlaylistUtils.queryDynamicPlaylist(this,
					this.playlistId);

			if (null != result) {
				boolean hasNext = result.moveToFirst();
				while (hasNext) {
					// Cursor columns used: 0 is the audio id, 1 and 2 are shown on two lines.
					ids.add(Integer.valueOf(result.getInt(0)));
					names.add(result.getString(1) + "\n"
							+ result.getString(2));
					hasNext = result.moveToNext();
				}
				result.close();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(names.size() + " matches: "
					+ playlistNameEdit.getText().toString());
			builder.setItems(PlaylistUtils.toStringArray(names, true),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The user can't pick any of the items in the
							// list.
						}
					});
			builder.setCancelable(true);
			builder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// This does nothing, and just closes the dialog
						}
					});

			String positiveButtonText;

			DialogInterface.OnClickListener positiveButtonListener;

			// A value above -1 means a playlist with this name already exists.
			if (PlaylistUtils.getPlaylistId(this, playlistName) > -1) {
				// Adds a neutral button if the playlist already exists,
				// allowing the user to add the ids to this playlist instead
				// of overwriting it
				builder.setNeutralButton(
						getString(R.string.button_append_to_playlist),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// "_over" false makes the background updater append to the
								// playlist instead of clearing it first.
								preferencesEditor.putBoolean(
										"dp_" + EditPlaylistRulesActivity.this.playlistId
												+ "_over",
										false).commit();
								playlistHelper.addAudioIdList(
										ids,
										PlaylistUtils.getPlaylistId(
												EditPlaylistRulesActivity.this,
												playlistName));
							}
						});
				positiveButtonText = getString(R.string.button_overwrite_playlist);

				positiveButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "_over" true makes the background updater clear the playlist before
						// inserting matches.
						preferencesEditor.putBoolean(
								"dp_" + EditPlaylistRulesActivity.this.playlistId
										+ "_over", true)
								.commit();
						PlaylistUtils.deletePlaylist(
								EditPlaylistRulesActivity.this, playlistName);
						long newPlaylistId = playlistHelper
								.getOrCreatePlaylist(playlistName);
						playlistHelper.addAudioIdList(ids, newPlaylistId);
					}
				};
			}
			else {
				positiveButtonText = getString(R.string.button_save);
				positiveButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferencesEditor.putBoolean(
								"dp_" + EditPlaylistRulesActivity.this.playlistId
										+ "_over", true)
								.commit();
						long newPlaylistId = playlistHelper
								.getOrCreatePlaylist(playlistName);
						playlistHelper.addAudioIdList(ids, newPlaylistId);
						DialogHelper.showWarning(EditPlaylistRulesActivity.this,
								R.string.warning_dynamic_overwrite);
					}
				};
			}

			builder.setPositiveButton(positiveButtonText, positiveButtonListener);
			builder.create().show();
		} else {
			Toast.makeText(this, getString(R.string.toast_playlist_name_empty),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the playlist ID from the intent and then loads rules.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, finish() is requested but the rest of onCreate still runs with
		// playlistId -1.
		if (intent.hasExtra("dynamic_playlist_id")) {
			playlistId = intent.getIntExtra("dynamic_playlist_id", 0);
		}
		else {
			// Something's gone wrong if it was launched without an Extra
			super.finish();
		}

		loadRules();

		if (preferences.getBoolean("key_warning_focus", false) == false) {
			warningDialog = DialogHelper.showWarning(this,
					R.string.warning_focus);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed here so the warning dialog is not left attached to a paused activity.
		if (null != warningDialog) {
			warningDialog.dismiss();
		}
	}
}
