/*
 * Walks through removing songs from a playlist. A playlist is picked in the list opened with
 * "action_start_removing", songs are checked and filtered by search, and the checked ones are
 * removed. The file also covers deleting a whole playlist by long press and refreshing the picker
 * when it is shown again. open() is the shared route from the picker to
 * RemoveFromPlaylistActivity, and it waits for the four rows to load off the main thread. Results
 * are read back from the provider through titlesOf and playlistId.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RemoveFromPlaylistTest extends PhoneTest {

	private RemoveFromPlaylistActivity open() {
		SelectOneListActivity playlists = Robolectric.buildActivity(SelectOneListActivity.class,
				new Intent("action_start_removing")).setup().get();
		// At the start only Road Trip exists, so the picker shows a single row.
		assertEquals(1, playlists.getListView().getCount());
		shadowOf(playlists.getListView()).performItemClick(0);
		RemoveFromPlaylistActivity activity = startNext(RemoveFromPlaylistActivity.class);
		assertEquals("Road Trip", activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.removeFromPlaylistList);
		// Rows load asynchronously. Four is Road Trip's starting member count.
		waitFor(() -> list.getCount() == 4);
		return activity;
	}

	/** Taps a row as a user does, on the view the list draws for it. */
	private static void tap(ListView list, int position) {
		// Builds the row the adapter would draw, so the click handler gets a real view rather than
		// none.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, 0);
	}

	@Test
	public void removesTheCheckedSongsAndKeepsChecksThroughTheSearch() {
		RemoveFromPlaylistActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.removeFromPlaylistList);
		CheckableItemAdapter adapter = (CheckableItemAdapter) list.getAdapter();
		// Three taps on the same row toggle it on, off and on again, leaving Rain Song checked.
		tap(list, 3); // Rain Song
		tap(list, 3);
		tap(list, 3);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		// The long presses on rows 0 and 1 add Night Drive and Blue Morning to Rain Song, giving 3
		// checked.
		assertEquals(3, adapter.countChecked());

		// The search hides what doesn't match and keeps the checks
		activity.onQueryTextChange("drive");
		waitFor(() -> adapter.getItem(1).missing);
		assertEquals(Arrays.asList(false, true, true, true), Arrays.asList(adapter.getItem(0).missing,
				adapter.getItem(1).missing, adapter.getItem(2).missing, adapter.getItem(3).missing));
		assertEquals(3, adapter.countChecked());
		activity.onQueryTextChange("");
		waitFor(() -> !adapter.getItem(1).missing);

		// Removing the three checked songs leaves Engine Heart as the single row.
		shadowOf(activity).clickMenuItem(R.id.action_remove_from_playlist);
		waitFor(() -> adapter.getCount() == 1);
		assertEquals(Arrays.asList("Engine Heart"), titlesOf("Road Trip"));

		shadowOf(activity).clickMenuItem(R.id.action_select_all);
		// Removing every remaining song deletes the playlist itself, so playlistId gives -1 and
		// the screen closes.
		shadowOf(activity).clickMenuItem(R.id.action_remove_from_playlist);
		assertEquals(-1, playlistId("Road Trip"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void removingUnderASearchKeepsTheRowsItHides() {
		RemoveFromPlaylistActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.removeFromPlaylistList);
		CheckableItemAdapter adapter = (CheckableItemAdapter) list.getAdapter();
		activity.onQueryTextChange("valley");
		// Under this search row 1 is hidden. The tap on row 0 then checks only Night Drive.
		waitFor(() -> adapter.getItem(1).missing);
		tap(list, 0); // Night Drive
		shadowOf(activity).clickMenuItem(R.id.action_remove_from_playlist);
		// Removing one song leaves three rows, including the ones the search was hiding.
		waitFor(() -> adapter.getCount() == 3);
		assertEquals(Arrays.asList("Blue Morning", "Engine Heart", "Rain Song"), titlesOf("Road Trip"));

		activity.onQueryTextChange("");
		// Clearing the search shows the remaining rows again, still in play order.
		waitFor(() -> !adapter.getItem(0).missing);
		assertEquals(Arrays.asList("Blue Morning", "Engine Heart", "Rain Song"), Arrays.asList(
				adapter.getItem(0).title, adapter.getItem(1).title, adapter.getItem(2).title));
		assertFalse(adapter.getItem(2).missing);
	}

	@Test
	public void aLongPressDeletesAPlaylistAfterItsConfirmation() {
		SelectOneListActivity playlists = Robolectric.buildActivity(SelectOneListActivity.class,
				new Intent("action_start_removing")).setup().get();
		ListView list = playlists.getListView();
		// A long press asks for confirmation first. Only the positive button deletes Road Trip and
		// empties the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, playlistId("Road Trip"));
		assertEquals(0, list.getCount());
	}

	@Test
	public void theListShowsPlaylistsMadeElsewhereOnReturn() {
		ActivityController<SelectOneListActivity> controller = Robolectric.buildActivity(
				SelectOneListActivity.class, new Intent("action_start_removing")).setup();
		// Stopping and then restarting the screen mimics leaving it and coming back. A playlist
		// made in between must show up, so the list is queried again on return.
		controller.pause().stop();
		createPlaylist("Chill");
		controller.restart().start().resume();
		ListView list = controller.get().getListView();
		// Sorted by name, Chill comes before Road Trip, so row 0 is Chill.
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(app).getNextStartedActivity();
		// The picker hands the chosen playlist's name and id to the next screen as extras.
		assertEquals("Chill", next.getStringExtra("playlist_name"));
		assertEquals(playlistId("Chill"), next.getIntExtra("playlist_id", -1));
	}
}
