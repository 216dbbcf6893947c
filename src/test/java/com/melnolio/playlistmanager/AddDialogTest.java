/*
 * Drives AddDialogActivity under Robolectric through its three launch actions. Each test checks
 * rows by playlist name, types an optional new playlist name and clicks OK, then asserts the toast
 * count, whether the dialog finished, and the resulting playlist titles. The assertions expect
 * "Road Trip" to start with Night Drive, Blue Morning, Engine Heart and Rain Song.
 * PlaylistUtils.insertAudioIds numbering and parseIdList are also tested directly.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AddDialogTest extends PhoneTest {

	/**
	 * The intent's action picks the mode; setClass only aims it at the dialog, and setup runs
	 * create, start and resume so the list is filled before the test touches it.
	 */
	private AddDialogActivity open(Intent intent) {
		intent.setClass(app, AddDialogActivity.class);
		return Robolectric.buildActivity(AddDialogActivity.class, intent).setup().get();
	}

	/**
	 * Builds the "ids" extra in List.toString form, such as "[5, 9]", which is the form the
	 * activity parses.
	 */
	private AddDialogActivity openMultiple(String... titles) {
		List<Integer> ids = new ArrayList<>();
		for (String title : titles) {
			ids.add(id(title));
		}
		return open(new Intent("action_add_multiple").putExtra("ids", ids.toString()));
	}

	private AddDialogActivity openFromNotification(String title) {
		return open(new Intent("action_add_single_from_notif").putExtra("track", title).putExtra("id", id(title)));
	}

	private static ListView playlists(AddDialogActivity dialog) {
		return (ListView) dialog.findViewById(R.id.add_dialog_playlists);
	}

	/**
	 * Checks every row whose label equals the name, since the rows are the playlist names handed
	 * to the ArrayAdapter.
	 */
	private static void check(AddDialogActivity dialog, String playlist) {
		ListView list = playlists(dialog);
		for (int i = 0; i < list.getCount(); i++) {
			if (playlist.equals(list.getItemAtPosition(i))) {
				list.setItemChecked(i, true);
			}
		}
	}

	/**
	 * Passing "" leaves the new-playlist field empty, so only the checked playlists get songs.
	 */
	private static void ok(AddDialogActivity dialog, String newPlaylist) {
		((EditText) dialog.findViewById(R.id.add_dialog_new_playlist)).setText(newPlaylist);
		dialog.findViewById(R.id.ok).performClick();
	}

	@Test
	public void addsToCheckedPlaylistsAndANewOne() {
		createPlaylist("Chill");
		AddDialogActivity dialog = openMultiple("Lantern", "Slow Tide");
		check(dialog, "Road Trip");
		check(dialog, "Chill");
		ok(dialog, "Evening");
		// 6 is 2 songs times 3 playlists: Road Trip, Chill and the new Evening.
		assertEquals(dialog.getString(R.string.toast_songs_added, 6), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
		assertEquals(Arrays.asList("Night Drive", "Blue Morning", "Engine Heart", "Rain Song", "Lantern", "Slow Tide"),
				titlesOf("Road Trip"));
		assertEquals(Arrays.asList("Lantern", "Slow Tide"), titlesOf("Chill"));
		assertEquals(Arrays.asList("Lantern", "Slow Tide"), titlesOf("Evening"));

		// The second run reuses Evening by name instead of making another playlist, so Lantern is
		// appended after its two songs.
		dialog = open(new Intent("action_add_single").putExtra("track", "Lantern").putExtra("id", id("Lantern")));
		assertEquals("Lantern", dialog.getTitle());
		ok(dialog, "Evening");
		assertEquals(Arrays.asList("Lantern", "Slow Tide", "Lantern"), titlesOf("Evening"));
	}

	@Test
	public void neverAddsDuplicatesWhenAsked() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_never_add_dupli", true).commit();
		// Night Drive is already in Road Trip, so only Lantern is added and the toast reports 1.
		AddDialogActivity dialog = openMultiple("Night Drive", "Lantern");
		check(dialog, "Road Trip");
		ok(dialog, "");
		assertEquals(dialog.getString(R.string.toast_songs_added, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Night Drive", "Blue Morning", "Engine Heart", "Rain Song", "Lantern"),
				titlesOf("Road Trip"));
	}

	@Test
	public void nothingChosenKeepsTheDialogOpen() {
		AddDialogActivity dialog = openMultiple("Lantern");
		ok(dialog, "");
		assertEquals(dialog.getString(R.string.toast_nothing_chosen), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void remembersTheChoiceMadeFromTheNotification() {
		createPlaylist("Chill");
		AddDialogActivity dialog = openFromNotification("Lantern");
		check(dialog, "Road Trip");
		ok(dialog, "");
		// Without the setting the Road Trip choice is not stored, so the next notification dialog
		// opens with nothing checked.
		assertEquals(0, playlists(openFromNotification("Slow Tide")).getCheckedItemCount());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_remember_select_in_notif", true).commit();
		dialog = openFromNotification("Slow Tide");
		check(dialog, "Road Trip");
		ok(dialog, "");
		dialog = openFromNotification("Rain Song");
		// With the setting on, only the stored Road Trip id is rechecked.
		assertEquals(1, playlists(dialog).getCheckedItemCount());
		assertTrue(playlists(dialog).isItemChecked(1)); // Chill, Road Trip
		// The multiple action never restores the stored choice.
		assertEquals(0, playlists(openMultiple("Lantern")).getCheckedItemCount());
	}

	@Test
	public void insertAudioIdsNumbersAfterTheLastMemberAndSkipsDuplicatesWhenAsked() {
		PlaylistUtils utils = new PlaylistUtils(app);
		long roadTrip = playlistId("Road Trip");
		int[] ids = { id("Lantern"), id("Night Drive") };
		// With skipping on, Night Drive is already a member, so only Lantern is added (1). With
		// skipping off, both are added (2), which leaves Lantern in the list twice.
		assertEquals(1, utils.insertAudioIds(ids, roadTrip, true));
		assertEquals(2, utils.insertAudioIds(ids, roadTrip, false));

		Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", roadTrip),
				new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER }, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		// Play orders read in ascending order must be strictly increasing, so the new members were
		// numbered after the last one without a clash.
		int last = -1;
		while (c.moveToNext()) {
			assertTrue(c.getInt(0) > last);
			last = c.getInt(0);
		}
		c.close();
		assertEquals(Arrays.asList("Night Drive", "Blue Morning", "Engine Heart", "Rain Song", "Lantern", "Lantern",
				"Night Drive"), titlesOf("Road Trip"));
	}

	@Test
	public void parseIdListReadsListsAndSkipsWhatIsNoNumber() {
		assertEquals(Arrays.asList(12, 15, 3), PlaylistUtils.parseIdList("[12, 15,3]"));
		assertEquals(Arrays.asList(7), PlaylistUtils.parseIdList("[7]"));
		// "x" is not a number and is dropped while 4 is kept.
		assertEquals(Arrays.asList(4), PlaylistUtils.parseIdList("[x, 4]"));
		assertTrue(PlaylistUtils.parseIdList("[]").isEmpty());
		// null yields an empty list rather than an exception.
		assertTrue(PlaylistUtils.parseIdList(null).isEmpty());
	}
}
