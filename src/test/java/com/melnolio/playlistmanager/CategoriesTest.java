/*
 * Opens the category chooser, picks a category by position, and walks into its
 * DualModeListActivity and then a SongsListActivity, checking item and song counts. In select mode
 * it checks rows and reads the ids that the add-to-playlists item sends to the add dialog. click
 * is also used by FileExplorerTest to press rows by their label.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoriesTest extends PhoneTest {

	/**
	 * Builds each row through the adapter and compares its text1 label, and fails the test when no
	 * row matches.
	 */
	private static int positionOf(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView row = (TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1);
			if (text.equals(row.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	/**
	 * Sends the built row view, its position and the adapter id to performItemClick, so the
	 * activity's item click listener runs as it would for a tap.
	 */
	static void click(ListView list, String text) {
		int position = positionOf(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/**
	 * The chooser must list 8 categories. The cases use position 0 for artists, 1 for albums, 2
	 * for genres and 3 for playlists, and the test waits until the opened list shows the expected
	 * number of items.
	 */
	private DualModeListActivity openCategory(int position, int items) {
		SelectOneListActivity categories = Robolectric.buildActivity(SelectOneListActivity.class,
				new Intent("action_choose_category")).setup().get();
		assertEquals(8, categories.getListView().getCount());
		shadowOf(categories.getListView()).performItemClick(position);
		DualModeListActivity list = startNext(DualModeListActivity.class);
		ListView view = (ListView) list.findViewById(R.id.dualModeList);
		waitFor(() -> view.getCount() == items);
		return list;
	}

	/** The song ids that the add dialog was asked to add, sorted. */
	private List<Integer> idsToAdd() {
		// Takes the next started intent, which must be the multiple-add action carrying the ids.
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals("action_add_multiple", add.getAction());
		List<Integer> ids = new ArrayList<>(PlaylistUtils.parseIdList(add.getStringExtra("ids")));
		// Sorted so the check ignores the order in which the ids were collected.
		Collections.sort(ids);
		return ids;
	}

	private List<Integer> ids(String... titles) {
		List<Integer> ids = new ArrayList<>();
		for (String title : titles) {
			ids.add(id(title));
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void eachCategoryListsItsItemsAndTheirSongs() {
		// Each case holds the category position, its item count, the item to open and that item's
		// song count; for example, the artist Mara Quinn has 4 songs.
		String[][] cases = { { "0", "4", "Mara Quinn", "4" }, { "1", "5", "First Light", "3" },
				{ "2", "4", "Rock", "4" }, { "3", "1", "Road Trip", "4" } };
		for (String[] c : cases) {
			DualModeListActivity list = openCategory(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
			click((ListView) list.findViewById(R.id.dualModeList), c[2]);
			SongsListActivity songs = startNext(SongsListActivity.class);
			assertEquals(c[2], songs.getTitle());
			ListView songList = (ListView) songs.findViewById(R.id.songsList);
			waitFor(() -> songList.getCount() == Integer.parseInt(c[3]));
		}
	}

	@Test
	public void selectModeAddsAllSongsOfTheCheckedItems() {
		DualModeListActivity artists = openCategory(0, 4);
		ListView list = (ListView) artists.findViewById(R.id.dualModeList);
		// Long-pressing row 0 switches the list into select mode.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		click(list, "Mara Quinn");
		// Leaving select mode and coming back forgets the earlier choice
		shadowOf(artists).clickMenuItem(R.id.action_switch_select_mode);
		shadowOf(artists).clickMenuItem(R.id.action_switch_select_mode);
		click(list, "The Larks");
		// Only The Larks is still checked, so the ids are its three songs.
		shadowOf(artists).clickMenuItem(R.id.action_add_to_playlists);
		assertEquals(ids("Blue Morning", "Paper Boats", "Harbour Lights"), idsToAdd());

		DualModeListActivity genres = openCategory(2, 4);
		list = (ListView) genres.findViewById(R.id.dualModeList);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		click(list, "Jazz");
		click(list, "Speech");
		shadowOf(genres).clickMenuItem(R.id.action_add_to_playlists);
		// Checking Jazz and Speech together gives five songs.
		assertEquals(ids("Rain Song", "Slow Tide", "Lantern", "Blue Hour", "Voice Memo"), idsToAdd());

		DualModeListActivity playlists = openCategory(3, 1);
		list = (ListView) playlists.findViewById(R.id.dualModeList);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		click(list, "Road Trip");
		shadowOf(playlists).clickMenuItem(R.id.action_add_to_playlists);
		assertEquals(ids("Night Drive", "Blue Morning", "Engine Heart", "Rain Song"), idsToAdd());
	}
}
