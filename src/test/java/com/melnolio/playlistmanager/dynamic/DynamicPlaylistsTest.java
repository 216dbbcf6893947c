/*
 * Drives the dynamic-playlist screens under Robolectric the way a user would. Each test builds the
 * list activity and opens the rule editor through its create button. It fills rule rows through
 * their spinners and text fields, then checks the outcome in two places: the default
 * SharedPreferences (key_dynamic_playlists_ids, key_subsets_ids and the dp_<id>_ / ss_<id>_ keys)
 * and the media library. The inherited app, startNext, press, titlesOf and playlistId helpers
 * carry the activity hand-offs and library reads. Rows must be read after the main looper is
 * idled, and a spinner's type must be chosen before its operator.
 */
package com.melnolio.playlistmanager.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.melnolio.playlistmanager.PhoneTest;
import com.melnolio.playlistmanager.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DynamicPlaylistsTest extends PhoneTest {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The row view of a rule, laid out as the list draws it. */
	private static View row(EditDynamicPlaylistActivity editor, int position) {
		// Runs queued main-thread work, such as layout, first, so the ListView has created the
		// rule rows that are read next.
		shadowOf(Looper.getMainLooper()).idle();
		ListView rules = (ListView) editor.findViewById(R.id.rulesList);
		// getChildAt counts only the rows on screen, so the rule position is offset by the first
		// visible one. For example, with row 0 first on screen, rule 1 is child 1.
		return rules.getChildAt(position - rules.getFirstVisiblePosition());
	}

	private static void select(View row, int spinnerId, int position) {
		Spinner spinner = (Spinner) row.findViewById(spinnerId);
		spinner.setSelection(position);
		// The selection listener is called directly so the editor takes the new choice at once,
		// before the next step reads or saves the row.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	/** Sets a rule's type, operator (by its place in the row's list) and text as a user does. */
	private static void setRule(EditDynamicPlaylistActivity editor, int position, int type, int operator, String text) {
		View row = row(editor, position);
		// The type goes first because the operator index refers to the row's current operator
		// list. For example, setRule(editor, 1, 5, 2, "2000") is later stored as operator 4, not
		// 2.
		select(row, R.id.rule_type, type);
		select(row, R.id.rule_operator, operator);
		// A null text leaves the field untouched; subset rules (type 11) pass null because they
		// take a button instead of text.
		if (text != null) {
			((EditText) row.findViewById(R.id.rule_text)).setText(text);
		}
	}

	private static String dialogTitle() {
		// The editor's view action titles its dialog "<count> matches: <name>", which the tests
		// compare against.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private EditPlaylistRulesActivity createDynamicPlaylist(DynamicPlaylistsActivity list) {
		list.findViewById(R.id.button_create_dynamic_playlist).performClick();
		EditPlaylistRulesActivity editor = startNext(EditPlaylistRulesActivity.class);
		press(DialogInterface.BUTTON_POSITIVE); // the editor's warning
		return editor;
	}

	@Test
	public void createsSavesUpdatesAndDeletesADynamicPlaylist() {
		DynamicPlaylistsActivity list = Robolectric.buildActivity(DynamicPlaylistsActivity.class).setup().get();
		ListView playlists = (ListView) list.findViewById(R.id.dynamicPlaylistsList);
		assertEquals(0, playlists.getCount());

		EditPlaylistRulesActivity editor = createDynamicPlaylist(list);
		// Opening the editor for a new playlist already reserves id 1 in the id list, before
		// anything is saved.
		assertEquals("[1]", prefs().getString("key_dynamic_playlists_ids", ""));
		((EditText) editor.findViewById(R.id.edittext_playlistname)).setText("Rockers");
		setRule(editor, 0, 1, 0, "valley");
		shadowOf(editor).clickMenuItem(R.id.action_add_rule);
		setRule(editor, 1, 5, 2, "2000"); // year more than 2000
		shadowOf(editor).clickMenuItem(R.id.action_view_playlist);
		// Match-all is on by default, so only songs passing both rules count, and here that is one
		// song.
		assertEquals("1 matches: Rockers", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE); // save
		assertEquals(Arrays.asList("Morning Drive"), titlesOf("Rockers"));
		// Leaving the editor stores the rules. The year row chosen at operator position 2 comes
		// back as stored operator 4.
		editor.onBackPressed();
		assertEquals(Arrays.asList(5, 4, "2000"), Arrays.asList(prefs().getInt("dp_1_r1_type", -1),
				prefs().getInt("dp_1_r1_oper", -1), prefs().getString("dp_1_r1_text", "")));

		// A fresh list activity can only show "Rockers" by reading it back from the saved
		// preferences.
		list = Robolectric.buildActivity(DynamicPlaylistsActivity.class).setup().get();
		playlists = (ListView) list.findViewById(R.id.dynamicPlaylistsList);
		assertEquals("Rockers", playlists.getItemAtPosition(0));

		// The library grows; "update all" rebuilds the live playlists
		ContentValues song = new ContentValues();
		song.put(MediaStore.Audio.Media.TITLE, "New Engine");
		song.put(MediaStore.Audio.Media.ARTIST, "Iron Valley");
		song.put(MediaStore.Audio.Media.YEAR, 2012);
		// The new song's artist and year are picked to satisfy both saved rules, so a rebuild
		// should add it.
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		list.findViewById(R.id.button_update_all_dynamic_playlists).performClick();
		// The update work finishes on the main looper, so it is drained before the playlist is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Morning Drive", "New Engine"), titlesOf("Rockers"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long inADay = System.currentTimeMillis() + 24 * 3600 * 1000L;
		// Updating also schedules the next run one day ahead (86,400,000 ms). The one-minute
		// tolerance absorbs the time that passes between scheduling and this check.
		assertTrue(Math.abs(alarms.getNextScheduledAlarm().triggerAtTime - inADay) < 60000);

		// A long press offers deletion, and the positive button confirms it.
		playlists.getOnItemLongClickListener().onItemLongClick(playlists, null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, playlists.getCount());
		assertEquals("[]", prefs().getString("key_dynamic_playlists_ids", ""));
		// Deleting removes every key of playlist 1, covering its name, its rules and its overwrite
		// flag, not just its id.
		assertFalse(prefs().contains("dp_1_name"));
		assertFalse(prefs().contains("dp_1_r0_text"));
		assertFalse(prefs().contains("dp_1_over"));
	}

	@Test
	public void viewSavesOverwritesOrAppendsAndNeedsANameAndRules() {
		DynamicPlaylistsActivity list = Robolectric.buildActivity(DynamicPlaylistsActivity.class).setup().get();
		EditPlaylistRulesActivity editor = createDynamicPlaylist(list);
		setRule(editor, 0, 1, 0, "larks");
		shadowOf(editor).clickMenuItem(R.id.action_view_playlist);
		// With no name, viewing only shows a toast and opens no dialog.
		assertEquals(editor.getString(R.string.toast_playlist_name_empty), ShadowToast.getTextOfLatestToast());

		((EditText) editor.findViewById(R.id.edittext_playlistname)).setText("Road Trip");
		shadowOf(editor).clickMenuItem(R.id.action_view_playlist);
		assertEquals("3 matches: Road Trip", dialogTitle());
		press(DialogInterface.BUTTON_NEUTRAL); // append
		// The library's Road Trip playlist already has 4 songs, so appending the 3 matches gives 7
		// entries.
		assertEquals(7, titlesOf("Road Trip").size());
		// Choosing append is remembered by storing dp_1_over as false.
		assertFalse(prefs().getBoolean("dp_1_over", true));

		shadowOf(editor).clickMenuItem(R.id.action_view_playlist);
		press(DialogInterface.BUTTON_POSITIVE); // overwrite
		// Overwrite replaces the contents with exactly the 3 matches, in this order.
		assertEquals(Arrays.asList("Blue Morning", "Paper Boats", "Harbour Lights"), titlesOf("Road Trip"));
		assertTrue(prefs().getBoolean("dp_1_over", false));

		((EditText) row(editor, 0).findViewById(R.id.rule_text)).setText("");
		shadowOf(editor).clickMenuItem(R.id.action_view_playlist);
		assertEquals(editor.getString(R.string.toast_deleted_empty_playlist), ShadowToast.getTextOfLatestToast());
		// Viewing a playlist with no usable rule deletes the whole dynamic playlist: its id, its
		// keys, and the editor itself, which finishes.
		assertEquals("[]", prefs().getString("key_dynamic_playlists_ids", ""));
		assertFalse(prefs().contains("dp_1_count"));
		assertFalse(prefs().contains("dp_1_over"));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void aSubsetRuleCreatesAndOpensItsSubset() {
		DynamicPlaylistsActivity list = Robolectric.buildActivity(DynamicPlaylistsActivity.class).setup().get();
		EditPlaylistRulesActivity editor = createDynamicPlaylist(list);
		((EditText) editor.findViewById(R.id.edittext_playlistname)).setText("Old jazz");
		setRule(editor, 0, 11, 0, null);
		Button subsetButton = (Button) row(editor, 0).findViewById(R.id.rule_subset);
		// Only a subset rule shows this button, and it opens the subset's own editor.
		assertEquals(View.VISIBLE, subsetButton.getVisibility());
		subsetButton.performClick();
		// The click reserves subset id 1 and hands it to the subset editor as the subset_id extra.
		assertEquals("[1]", prefs().getString("key_subsets_ids", ""));

		EditSubsetRulesActivity subset = startNext(EditSubsetRulesActivity.class);
		assertEquals(1, subset.getIntent().getIntExtra("subset_id", 0));
		((EditText) subset.findViewById(R.id.edittext_playlistname)).setText("Jazzy");
		// A new subset starts with no rule rows, so one is added before row 0 can be set.
		shadowOf(subset).clickMenuItem(R.id.action_add_rule);
		setRule(subset, 0, 3, 0, "jazz");
		shadowOf(subset).clickMenuItem(R.id.action_view_playlist);
		// In the subset editor, viewing saves the rules under ss_1_ and closes the editor instead
		// of listing matches.
		assertTrue(subset.isFinishing());
		assertEquals("jazz", prefs().getString("ss_1_r0_text", ""));

		shadowOf(editor).clickMenuItem(R.id.action_add_rule);
		setRule(editor, 1, 5, 3, "2010"); // year less than 2010
		shadowOf(editor).clickMenuItem(R.id.action_view_playlist);
		assertEquals("1 matches: Old jazz", dialogTitle());
		setRule(editor, 0, 11, 1, null); // is not in
		shadowOf(editor).clickMenuItem(R.id.action_view_playlist);
		// Operator 1 turns "is in the subset" into "is not in it", which widens the result from 1
		// song to 7.
		assertEquals("7 matches: Old jazz", dialogTitle());

		// A second subset rule gets the next id; saved with no rules, that subset is deleted
		shadowOf(editor).clickMenuItem(R.id.action_add_rule);
		setRule(editor, 2, 11, 0, null);
		row(editor, 2).findViewById(R.id.rule_subset).performClick();
		// A second subset rule gets the next free id, 2.
		assertEquals("[1, 2]", prefs().getString("key_subsets_ids", ""));
		subset = startNext(EditSubsetRulesActivity.class);
		shadowOf(subset).clickMenuItem(R.id.action_view_playlist);
		assertEquals(subset.getString(R.string.toast_deleted_empty_subset), ShadowToast.getTextOfLatestToast());
		// Saving a subset with no rules deletes it and frees its id.
		assertEquals("[1]", prefs().getString("key_subsets_ids", ""));

		// The button then makes a new subset in place of the deleted one
		row(editor, 2).findViewById(R.id.rule_subset).performClick();
		// The freed id 2 is handed out again.
		assertEquals("[1, 2]", prefs().getString("key_subsets_ids", ""));
		subset = startNext(EditSubsetRulesActivity.class);
		shadowOf(subset).clickMenuItem(R.id.action_view_playlist);
		assertEquals("[1]", prefs().getString("key_subsets_ids", ""));
	}
}
