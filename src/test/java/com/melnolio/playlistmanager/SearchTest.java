/*
 * Types into the dashboard search field and checks that the title, artist and album result lists
 * fill in asynchronously for each query. It then taps a result in each list and checks that the
 * matching screen starts with the chosen item in its intent. click() draws the row and passes the
 * adapter's item id, so the click handler gets a real view and id, as with a user's tap.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends PhoneTest {

	private static void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(position, null, list);
		list.performItemClick(row, position, adapter.getItemId(position));
	}

	@Test
	public void searchListsTitlesArtistsAndAlbumsAndOpensThem() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText search = (EditText) activity.findViewById(R.id.search_edit);
		final ListView titles = (ListView) activity.findViewById(R.id.search_results_titles);
		final ListView artists = (ListView) activity.findViewById(R.id.search_results_artists);
		final ListView albums = (ListView) activity.findViewById(R.id.search_results_albums);

		search.requestFocus();
		search.setText("dri");
		waitFor(() -> titles.getCount() == 2);
		search.setText("mara");
		// "mara" matches an artist but no title, so the title list must empty out.
		waitFor(() -> artists.getCount() == 1 && titles.getCount() == 0);
		search.setText("long");
		waitFor(() -> albums.getCount() == 1);
		search.setText("l");
		// A one-letter query leaves the album list empty, although "long" matched an album.
		waitFor(() -> albums.getCount() == 0);

		search.setText("drive");
		waitFor(() -> titles.getCount() == 2);
		// Tapping a title opens the add dialog in single-song mode with the song's title and media
		// id.
		click(titles, 0);
		AddDialogActivity dialog = startNext(AddDialogActivity.class);
		assertEquals("action_add_single", dialog.getIntent().getAction());
		assertEquals("Morning Drive", dialog.getIntent().getStringExtra("track"));
		assertEquals(id("Morning Drive"), dialog.getIntent().getIntExtra("id", -1));

		search.setText("valley");
		waitFor(() -> artists.getCount() == 1);
		click(artists, 0);
		// Tapping an artist opens the song list filtered by that artist, which loads four songs.
		SongsListActivity songs = startNext(SongsListActivity.class);
		assertEquals("Iron Valley", songs.getIntent().getStringExtra("artist"));
		ListView songList = (ListView) songs.findViewById(R.id.songsList);
		waitFor(() -> songList.getCount() == 4);

		search.setText("quiet");
		waitFor(() -> albums.getCount() == 1);
		click(albums, 0);
		Intent next = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals("Quiet Rooms", next.getStringExtra("album"));
		// Tapping an album starts a screen with the album name, and the results panel stays
		// visible afterwards.
		assertTrue(activity.findViewById(R.id.search_results).getVisibility() == View.VISIBLE);
	}
}
