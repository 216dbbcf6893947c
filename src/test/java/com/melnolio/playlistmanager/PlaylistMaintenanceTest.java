/*
 * Drives the duplicate-removal and play-order-renumbering screens through their buttons and then
 * reads each playlist's members straight from the media provider. The private helpers add members
 * with chosen play orders, so a test can build duplicates, repeated orders and gaps. They also
 * read back raw play orders, and the inherited titlesOf gives titles in play order. Every test
 * starts from the prepared phone, where "Road Trip" already holds four songs.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PlaylistMaintenanceTest extends PhoneTest {

	private Uri members(String playlist) {
		return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId(playlist));
	}

	/** Appends songs to a playlist with the given play orders. */
	private void append(String playlist, Object... titlesAndOrders) {
		// Arguments are read in pairs: a title at an even index and its play order right after it.
		// An odd count throws on the last title, and a title missing from the library makes id()
		// fail on unboxing.
		for (int i = 0; i < titlesAndOrders.length; i += 2) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id((String) titlesAndOrders[i]));
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, (Integer) titlesAndOrders[i + 1]);
			app.getContentResolver().insert(members(playlist), values);
		}
	}

	/**
	 * Sorting by play order makes a repeated order show up as equal neighbours in the list.
	 */
	private List<Integer> playOrders(String playlist) {
		List<Integer> orders = new ArrayList<>();
		Cursor c = app.getContentResolver().query(members(playlist),
				new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER }, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		while (c.moveToNext()) {
			orders.add(c.getInt(0));
		}
		c.close();
		return orders;
	}

	@Test
	public void removesDuplicatesFromEachCheckedPlaylist() {
		// After these appends, Road Trip holds two extra Night Drives and one extra Rain Song, on
		// top of its first four songs.
		append("Road Trip", "Night Drive", 4, "Rain Song", 5, "Night Drive", 6);
		createPlaylist("Chill");
		append("Chill", "Lantern", 0, "Lantern", 1, "Slow Tide", 2);
		createPlaylist("Untouched");
		append("Untouched", "Lantern", 0, "Lantern", 1);

		RemoveDuplicatesActivity activity = Robolectric.buildActivity(RemoveDuplicatesActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.playlistsToUnduplicateList);
		// Rows are sorted by name. Checking rows 0 and 1 therefore picks Chill and Road Trip and
		// leaves Untouched alone.
		assertEquals(3, list.getCount()); // Chill, Road Trip, Untouched
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		activity.findViewById(R.id.ok).performClick();
		// Duplicate removal runs off the main thread, so the test idles until the activity closes
		// itself.
		waitFor(activity::isFinishing);

		// 4 removed = 3 from Road Trip (two Night Drives and one Rain Song at orders 4 to 6) + 1
		// Lantern from Chill.
		assertEquals(activity.getString(R.string.toast_removed_duplicates, 4), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Night Drive", "Blue Morning", "Engine Heart", "Rain Song"), titlesOf("Road Trip"));
		assertEquals(Arrays.asList("Lantern", "Slow Tide"), titlesOf("Chill"));
		// An unchecked playlist keeps its duplicates.
		assertEquals(Arrays.asList("Lantern", "Lantern"), titlesOf("Untouched"));
	}

	@Test
	public void aPlaylistReloadedBeforeItsTurnIsStillDeduplicated() {
		List<Runnable> background = new ArrayList<>();
		// Queued background work (loader queries and tasks) is collected here instead of being
		// run. The test can then run each item by hand in a chosen order.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		append("Road Trip", "Night Drive", 4);
		RemoveDuplicatesActivity activity = Robolectric.buildActivity(RemoveDuplicatesActivity.class).setup().get();
		((ListView) activity.findViewById(R.id.playlistsToUnduplicateList)).setItemChecked(0, true);
		activity.findViewById(R.id.ok).performClick();
		// The only queued item at this point is the loader's first query.
		background.remove(0).run(); // the loader's query
		shadowOf(Looper.getMainLooper()).idle();
		// The playlist changes after it was first read but before duplicate removal has run.
		append("Road Trip", "Lantern", 5); // the playlist changes before the task starts
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1 skips the item still waiting at 0, so the reload finishes before that item runs.
		background.remove(1).run(); // the loader's new query, which closes the first cursor
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the rest of the queue in order until the activity closes.
		while (!activity.isFinishing()) {
			background.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Lantern at order 5 has no duplicate, so it stays. Only the extra Night Drive goes, which
		// shows the task worked on the reloaded contents.
		assertEquals(Arrays.asList("Night Drive", "Blue Morning", "Engine Heart", "Rain Song", "Lantern"),
				titlesOf("Road Trip"));
	}

	@Test
	public void nothingCheckedCloses() {
		RemoveDuplicatesActivity activity = Robolectric.buildActivity(RemoveDuplicatesActivity.class).setup().get();
		// With nothing checked, OK closes the screen at once, so no waiting is needed.
		activity.findViewById(R.id.ok).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fixPlayOrderRenumbersTheChosenPlaylists() {
		// Two Lanterns share play order 9, so the playlist has both a gap and a repeat.
		append("Road Trip", "Lantern", 9, "Lantern", 9);
		createPlaylist("Chill");
		append("Chill", "Slow Tide", 7, "Rain Song", 3);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.button_fix_play_order).performClick();
		FixPlayOrderActivity activity = startNext(FixPlayOrderActivity.class);
		// The fix screen opens with a warning that must be accepted before its list can be used.
		press(DialogInterface.BUTTON_POSITIVE); // its warning
		ListView list = (ListView) activity.findViewById(R.id.playlistsToFixList);
		activity.findViewById(R.id.selectAllPlaylists).performClick();
		assertEquals(2, DialogHelper.countCheckedItems(list));
		activity.findViewById(R.id.ok).performClick();
		waitFor(activity::isFinishing);

		// Road Trip's six members (four plus two Lanterns) are renumbered from 0 with no gaps or
		// repeats.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), playOrders("Road Trip"));
		assertEquals(Arrays.asList(0, 1), playOrders("Chill"));
		// Rain Song had order 3 and Slow Tide had 7. The renumbering keeps that relative order, so
		// Rain Song gets 0 and Slow Tide gets 1.
		assertEquals(Arrays.asList("Rain Song", "Slow Tide"), titlesOf("Chill"));
	}
}
