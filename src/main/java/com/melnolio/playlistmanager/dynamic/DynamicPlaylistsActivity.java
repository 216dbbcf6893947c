/*
 * Lists the dynamic playlists kept in the default shared preferences and lets the user create,
 * open or delete them. The ID list is stored as one string under "key_dynamic_playlists_ids", and
 * each playlist's settings are stored under keys prefixed "dp_<id>_". loadPlaylists rebuilds
 * playlistIds and the adapter from these keys on every onResume, so adapter positions match
 * playlistIds indices. Creating a playlist writes a default one-rule playlist and opens
 * EditPlaylistRulesActivity for it. A long press deletes a playlist's keys after confirmation, and
 * the update button broadcasts to UpdatePlaylistsReceiver.
 */
package com.melnolio.playlistmanager.dynamic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.melnolio.playlistmanager.R;
import com.melnolio.playlistmanager.PlaylistUtils;

import java.util.ArrayList;

public class DynamicPlaylistsActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private ListView playlistsList;
	private ArrayAdapter<String> adapter;

	/**
	 * Taken from the last stored ID rather than the largest. New playlists get this value plus
	 * one, so if the last playlist is deleted, its ID is handed out again on the next create.
	 */
	private int lastPlaylistId = 0;
	/**
	 * Index i holds the ID shown at adapter position i. Item clicks and deletions depend on this
	 * match.
	 */
	private ArrayList<Integer> playlistIds = new ArrayList<Integer>();

	private Button createButton;
	private ImageButton updateAllButton;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * Reads dynamic playlists.
	 */
	private void loadPlaylists() {
		String stringIds;
		// Reset so that an empty or missing list makes the first new playlist get ID 1.
		lastPlaylistId = 0;
		stringIds = prefs.getString("key_dynamic_playlists_ids", "[]");
		playlistIds = PlaylistUtils.parseIdList(stringIds);
		adapter.clear();
		if (null != playlistIds && playlistIds.size() > 0) {
			lastPlaylistId = playlistIds.get(playlistIds.size() - 1);
			for (int i = 0; i < playlistIds.size(); i++) {
				int id = playlistIds.get(i);
				String name;

				// The name falls back to the default name followed by the ID, so ID 3 shows as
				// that text plus "3". This happens both when the key is missing and when it holds
				// the empty string that a new playlist is saved with.
				name = prefs.getString("dp_" + id + "_name",
						getString(R.string.default_playlist_name) + id);
				if ("".equals(name)) {
					name = getString(R.string.default_playlist_name) + id;
				}
				adapter.add(name);
			}
		}
	}

	private void startActivityWithTransition(final Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Enable the home button in the action bar. If the OS supports it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableHomeUp() {
		// The action bar only exists from Honeycomb on, so older versions skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_create_dynamic_playlist:
			// Create a new playlist
			lastPlaylistId++;
			playlistIds.add(lastPlaylistId);
			String keyPrefix = "dp_" + lastPlaylistId + "_";
			// An empty name, matchall on, live on, count 1 and one blank rule r0 with type 0 and
			// operator 0 make up a new playlist. The updated ID list goes into the same commit, so
			// the new keys and the list entry are stored together.
			editor.putString(keyPrefix + "name", "");
			editor.putBoolean(keyPrefix + "matchall", true);
			editor.putInt(keyPrefix + "count", 1);
			editor.putBoolean(keyPrefix + "live", true);
			editor.putInt(keyPrefix + "r0_type", 0);
			editor.putInt(keyPrefix + "r0_oper", 0);
			editor.putString(keyPrefix + "r0_text", "");
			// ArrayList.toString writes the bracketed form, such as "[1, 2]", that loadPlaylists
			// reads back.
			editor.putString("key_dynamic_playlists_ids",
					playlistIds.toString());
			editor.commit();

			Intent intent = new Intent(this, EditPlaylistRulesActivity.class);
			intent.setAction("action_edit_dyn_playlist");
			intent.putExtra("dynamic_playlist_id", lastPlaylistId);
			startActivityWithTransition(intent);
			break;

		case R.id.button_update_all_dynamic_playlists:

			Toast.makeText(this, R.string.toast_updating_live_plalyists,
					Toast.LENGTH_LONG).show();

			Intent broadcast = new Intent(
					"com.melnolio.playlistmanager.UPDATE_ALL_DYNAMIC_PLAYLISTS");
			// setClass makes the broadcast explicit, so only UpdatePlaylistsReceiver gets it.
			broadcast.setClass(this, UpdatePlaylistsReceiver.class);
			sendBroadcast(broadcast);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_playlists);

		enableHomeUp();

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.editor = prefs.edit();

		// The ListView for selecting playlists
		playlistsList = (ListView) this.findViewById(R.id.dynamicPlaylistsList);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		playlistsList.setAdapter(adapter);
		playlistsList.setOnItemClickListener(this);
		playlistsList.setOnItemLongClickListener(this);

		createButton = (Button) this
				.findViewById(R.id.button_create_dynamic_playlist);
		createButton.setOnClickListener(this);
		updateAllButton = (ImageButton) this
				.findViewById(R.id.button_update_all_dynamic_playlists);
		updateAllButton.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, EditPlaylistRulesActivity.class);
		intent.setAction("action_edit_dyn_playlist");
		// The list position is used as an index into playlistIds, which loadPlaylists keeps in the
		// same order as the adapter.
		intent.putExtra("dynamic_playlist_id",
				playlistIds.get(position));
		startActivityWithTransition(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(30L);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_dialog_confirm_delete));
		builder.setMessage(getString(R.string.warning_delete_dynamic_playlist,
				adapter.getItem(position)));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int ruleCount;
						String keyPrefix = "dp_"
								+ String.valueOf(playlistIds.get(position))
								+ "_";
						// The stored count says how many rule groups r0 to r(count-1) to remove. A
						// missing count removes no rules.
						ruleCount = prefs.getInt(keyPrefix + "count", 0);
						for (int i = 0; i < ruleCount; i++) {
							String ruleKeyPrefix = keyPrefix + "r" + i + "_";
							editor.remove(ruleKeyPrefix + "type");
							editor.remove(ruleKeyPrefix + "oper");
							editor.remove(ruleKeyPrefix + "text");
						}
						editor.remove(keyPrefix + "name");
						editor.remove(keyPrefix + "count");
						editor.remove(keyPrefix + "matchall");
						editor.remove(keyPrefix + "live");
						editor.remove(keyPrefix + "over");

						// remove the playlist from the list
						playlistIds.remove(position);
						editor.putString("key_dynamic_playlists_ids",
								playlistIds.toString());
						// Reloading after the commit rebuilds the adapter, so positions match
						// playlistIds again.
						editor.commit();

						// reload playlists and adapter
						loadPlaylists();
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Reloading here shows names changed and playlists deleted in EditPlaylistRulesActivity
		// when the user comes back.
		super.onResume();
		// reload playlists and adapter
		loadPlaylists();
	}
}
