/*
 * Browses the emulated external storage in FileExplorerActivity. It checks that folders and audio
 * files are listed and other files are not, that checked files become library song ids sent to the
 * add dialog, and that back climbs folders before returning to the category chooser. A second test
 * adds a file the library doesn't hold and expects a toast instead of the dialog. ShadowCloseGuard
 * is reset just before each add, so only a cursor left open by that step is counted.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

public class FileExplorerTest extends PhoneTest {

	@Test
	public void browsesFoldersAndAddsTheCheckedFiles() throws Exception {
		// A cover image in the album folder checks that non-audio files are hidden.
		new File(Environment.getExternalStorageDirectory(), "Music/The Larks/First Light/cover.jpg").createNewFile();
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class,
				new Intent("action_choose_category")).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.fileExplorerList);
		assertEquals(4, list.getCount()); // "..", Music/, Podcasts/, Recordings/

		CategoriesTest.click(list, "Music/");
		CategoriesTest.click(list, "The Larks/");
		CategoriesTest.click(list, "First Light/");
		assertEquals(4, list.getCount()); // ".." and three songs, not the cover
		CategoriesTest.click(list, "02 Paper Boats.mp3");
		assertEquals(3, list.getCount());

		shadowOf(list).performItemClick(0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ShadowCloseGuard.reset();
		shadowOf(explorer).clickMenuItem(R.id.action_add_to_playlists);
		assertEquals(0, ShadowCloseGuard.getErrors().size()); // its cursor is closed
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals("action_add_multiple", add.getAction());
		List<Integer> ids = new ArrayList<>(PlaylistUtils.parseIdList(add.getStringExtra("ids")));
		Collections.sort(ids);
		assertEquals(Arrays.asList(id("Blue Morning"), id("Paper Boats"), id("Harbour Lights")), ids);

		// The first select-all clears the current selection, leaving 0 checked; the second checks
		// all three rows.
		shadowOf(explorer).clickMenuItem(R.id.action_select_all);
		assertEquals(0, DialogHelper.countCheckedItems(list));
		shadowOf(explorer).clickMenuItem(R.id.action_select_all);
		assertEquals(3, DialogHelper.countCheckedItems(list));

		// Back climbs the folders, then leaves for the categories
		explorer.onBackPressed();
		explorer.onBackPressed();
		explorer.onBackPressed();
		// After three backs no activity has been started; the fourth back starts
		// SelectOneListActivity.
		assertNull(shadowOf(app).getNextStartedActivity());
		explorer.onBackPressed();
		assertEquals(SelectOneListActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void filesTheLibraryDoesntHoldAreNotFound() throws Exception {
		// A file written straight to storage in a new folder is one the test expects the library
		// not to hold.
		new File(Environment.getExternalStorageDirectory(), "Unscanned").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "Unscanned/new song.mp3").createNewFile();
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
		ListView list = (ListView) explorer.findViewById(R.id.fileExplorerList);
		CategoriesTest.click(list, "Unscanned/");
		CategoriesTest.click(list, "new song.mp3");
		shadowOf(list).performItemClick(0);
		ShadowCloseGuard.reset();
		shadowOf(explorer).clickMenuItem(R.id.action_add_to_playlists);
		assertEquals(0, ShadowCloseGuard.getErrors().size());
		assertEquals(explorer.getString(R.string.toast_file_not_found_in_media_db), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The explorer stays on screen after the toast rather than leaving.
		assertTrue(explorer.findViewById(R.id.fileExplorerList).isShown());
	}
}
