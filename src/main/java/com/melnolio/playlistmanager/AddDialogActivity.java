/*
 * Reads the song ids to add from the launching intent and lists every playlist name as a
 * multiple-choice row. On OK it adds those ids to each checked playlist and, when a name is typed,
 * to the playlist found or made for that name. Row positions line up with
 * playlists.getPlaylistIds(), and both the restore step and onClick rely on that. When the dialog
 * was opened from the notification with the remember setting on, the checked ids are stored as a
 * list string and rechecked the next time it opens.
 */
package com.melnolio.playlistmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Where every "add" path ends. Adds one song ("action_add_single" and
 * "action_add_single_from_notif", extras "track" and "id") or several ("action_add_multiple",
 * extra "ids" such as "[12, 15]") to the checked playlists and to a new playlist when a name is
 * typed.
 */
public class AddDialogActivity extends Activity implements View.OnClickListener {

	private PlaylistUtils playlists;
	private SharedPreferences preferences;
	private ListView playlistsList;
	private EditText newPlaylistEdit;
	private int[] audioIds;
	/**
	 * Opened from the notification with "key_remember_select_in_notif" on: the checked playlists
	 * are kept for the next time.
	 */
	private boolean rememberSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_dialog);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		playlists = new PlaylistUtils(this);
		Intent launchIntent = getIntent();

		if ("action_add_multiple".equals(launchIntent.getAction())) {
			// An "ids" extra such as "[12, 15]" becomes {12, 15}; parseIdList skips items that are
			// not numbers and returns an empty list for null, as AddDialogTest checks.
			audioIds = PlaylistUtils.toIntArray(PlaylistUtils.parseIdList(launchIntent.getStringExtra("ids")));
		} else {
			// A single song falls back to id -1 when the "id" extra is absent, and its track title
			// becomes the dialog title.
			audioIds = new int[] { launchIntent.getIntExtra("id", -1) };
			setTitle(launchIntent.getStringExtra("track"));
		}
		// Only the notification action can restore a choice; the plain single and multiple actions
		// start with every row unchecked.
		rememberSelection = "action_add_single_from_notif".equals(launchIntent.getAction())
				&& preferences.getBoolean("key_remember_select_in_notif", false);

		playlistsList = (ListView) findViewById(R.id.add_dialog_playlists);
		playlistsList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, playlists.getPlaylistNames()));
		newPlaylistEdit = (EditText) findViewById(R.id.add_dialog_new_playlist);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		if (rememberSelection) {
			ArrayList<Integer> remembered = PlaylistUtils.parseIdList(
					preferences.getString("key_remembered_playlists", null));
			// Matches the stored ids against the current ids rather than stored positions, so rows
			// still line up after playlists are added or removed. For example, stored "[5]" with
			// ids [3, 5] checks row 1.
			for (int i = 0; i < playlists.getPlaylistIds().size(); i++) {
				playlistsList.setItemChecked(i, remembered.contains(playlists.getPlaylistIds().get(i)));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finish();
			return;
		}

		// Positions are taken before a new playlist is created, since creating one refreshes them
		ArrayList<Integer> positions = new ArrayList<Integer>();
		// The ids are what get remembered, because positions shift whenever the set of playlists
		// changes.
		ArrayList<Integer> checkedIds = new ArrayList<Integer>();
		SparseBooleanArray checked = playlistsList.getCheckedItemPositions();
		for (int i = 0; i < playlistsList.getCount(); i++) {
			if (checked.get(i)) {
				positions.add(i);
				checkedIds.add(playlists.getPlaylistIds().get(i));
			}
		}
		String newPlaylistName = newPlaylistEdit.getText().toString();

		// With no row checked and no name typed, the dialog shows a toast and stays open instead
		// of finishing.
		if (positions.isEmpty() && "".equals(newPlaylistName)) {
			Toast.makeText(this, R.string.toast_nothing_chosen, Toast.LENGTH_SHORT).show();
			return;
		}

		int added = 0;
		for (int i = 0; i < positions.size(); i++) {
			// added sums the counts each call returns, so it can be lower than songs times
			// playlists when duplicates are skipped; AddDialogTest expects 1 there.
			added += playlists.addAudioIdsAt(audioIds, positions.get(i));
		}
		if (!"".equals(newPlaylistName)) {
			added += playlists.addAudioIds(audioIds, playlists.getOrCreatePlaylist(newPlaylistName));
		}
		if (rememberSelection) {
			// Stored in List.toString form, such as "[3, 7]", which is the form parseIdList reads
			// back in onCreate; commit writes it before finish runs.
			preferences.edit().putString("key_remembered_playlists", checkedIds.toString()).commit();
		}

		Toast.makeText(this, getString(R.string.toast_songs_added, added), Toast.LENGTH_SHORT).show();
		finish();
	}
}
