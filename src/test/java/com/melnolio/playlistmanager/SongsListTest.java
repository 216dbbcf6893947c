/*
 * Opens SongsListActivity in several of its modes, each chosen by an intent extra. It checks the
 * checking gestures, the hand-off to add-to-playlists, the player preview, the recently-added
 * slider, the live recently-played list and back navigation. open() waits for the expected row
 * count because rows load asynchronously. addedIds() opens the add menu and decodes the "ids"
 * extra of the started intent with PlaylistUtils.parseIdList.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SongsListTest extends PhoneTest {

	private SongsListActivity open(String extra, int count) {
		Intent intent = new Intent(app, SongsListActivity.class).putExtra(extra, true);
		SongsListActivity activity = Robolectric.buildActivity(SongsListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.songsList);
		// If the mode never shows exactly count rows, waitFor fails after ten seconds.
		waitFor(() -> list.getCount() == count);
		return activity;
	}

	private List<Integer> addedIds(SongsListActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.action_add_to_playlists);
		// The add menu starts an intent with action "action_add_multiple" that carries the checked
		// ids.
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals("action_add_multiple", add.getAction());
		return PlaylistUtils.parseIdList(add.getStringExtra("ids"));
	}

	private static void longClick(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	@Test
	public void allTitlesAreCheckedByTapRangeAndSelectAllThenAdded() {
		SongsListActivity activity = open("all_titles", 12);
		ListView list = (ListView) activity.findViewById(R.id.songsList);
		shadowOf(list).performItemClick(0);
		// The tap checks row 0. The long press on 4 checks it, and the long press on 2 then fills
		// the range 2 to 4, giving rows 0, 2, 3 and 4.
		longClick(list, 4);
		longClick(list, 2);
		List<Integer> expected = new ArrayList<>();
		for (int position : new int[] { 0, 2, 3, 4 }) {
			// Ids are taken from list positions, so the expected order is the order rows appear in
			// the list.
			expected.add((int) list.getItemIdAtPosition(position));
		}
		assertEquals(expected, addedIds(activity));
		// "Blue Hour" sorts first by title key
		assertEquals(id("Blue Hour"), (int) expected.get(0));

		// The first select-all checks all twelve songs, and the second clears every check.
		shadowOf(activity).clickMenuItem(R.id.action_select_all);
		assertEquals(12, addedIds(activity).size());
		shadowOf(activity).clickMenuItem(R.id.action_select_all);
		assertEquals(0, DialogHelper.countCheckedItems(list));
	}

	@Test
	public void previewOpensThePlayerForOneSong() {
		ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
		// Registers a player that handles content VIEW intents, so the preview has an activity to
		// start.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("content");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);

		SongsListActivity activity = open("all_titles", 12);
		ListView list = (ListView) activity.findViewById(R.id.songsList);
		shadowOf(activity).clickMenuItem(R.id.action_play_preview);
		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// In preview mode, a tap opens the player on a content uri ending in the song's id.
		assertTrue(play.getData().toString().endsWith("/" + list.getItemIdAtPosition(1)));
		shadowOf(list).performItemClick(1);
		// A second tap on the same row starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void recentlyAddedFollowsTheSlider() {
		SongsListActivity activity = open("recently_added", 7);
		// The default window of 15 days shows seven songs, and the title shows both numbers.
		assertEquals(activity.getString(R.string.title_activity_recently_added, 15, 7), activity.getTitle());
		SeekBar slider = (SeekBar) activity.findViewById(R.id.seekbar_days_ago);
		slider.setProgress(45);
		// setProgress alone doesn't reload the list; stopping the drag applies the new value, and
		// 45 days shows ten songs.
		activity.onStopTrackingTouch(slider);
		ListView list = (ListView) activity.findViewById(R.id.songsList);
		waitFor(() -> list.getCount() == 10);
		assertEquals(activity.getString(R.string.title_activity_recently_added, 45, 10), activity.getTitle());
	}

	@Test
	public void recentlyPlayedAddsTheCheckedSongsOldestFirst() {
		// The played list is stored as a List.toString string, like "[a, b, c]".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_recently_played_songs",
				Arrays.asList(id("Lantern"), id("Night Drive"), id("Slow Tide")).toString()).commit();
		SongsListActivity activity = open("recently_played", 3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ListView list = (ListView) activity.findViewById(R.id.songsList);
		shadowOf(list).performItemClick(0);
		// Rows 0 and 2 are checked.
		shadowOf(list).performItemClick(2);
		// A song played now comes in on top, unchecked, and the checks stay on their songs
		app.sendBroadcast(new Intent("com.melnolio.playlistmanager.RecentlyPlayedActivity.REFRESH")
				.putExtra("id", id("Rain Song")));
		waitFor(() -> list.getCount() == 4);
		assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(list.isItemChecked(0),
				list.isItemChecked(1), list.isItemChecked(2), list.isItemChecked(3)));
		// The checked rows hand over Slow Tide and then Lantern. Rain Song, unchecked, is left
		// out.
		assertEquals(Arrays.asList(id("Slow Tide"), id("Lantern")), addedIds(activity));
	}

	@Test
	public void backOpensTheParentScreenOnce() {
		Intent intent = new Intent(app, SongsListActivity.class).putExtra("artist", "The Larks");
		SongsListActivity activity = Robolectric.buildActivity(SongsListActivity.class, intent).setup().get();
		// Back from an artist list starts the dual-mode list, and the null that follows shows it
		// is started only once.
		activity.onBackPressed();
		assertEquals(DualModeListActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
