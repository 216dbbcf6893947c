/*
 * Lists the songs of one category picked by the launching intent's extra (artist, album, genre,
 * playlist, all titles, recently played or recently added) as checkable rows, and sends the
 * checked track ids to AddDialogActivity. Most categories load through one support CursorLoader
 * whose query createCursorLoader builds from contentUri, keyColumn, sortColumn, title and daysAgo,
 * all set in onCreate before the loader starts. Recently played instead fills an ArrayAdapter from
 * an id list saved in preferences and grows it from REFRESH broadcasts while resumed. Long-press
 * pairs check ranges, a preview toggle makes the next tap open a player, and finish opens a parent
 * list activity before closing.
 */
package com.melnolio.playlistmanager;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class SongsListActivity extends android.support.v4.app.FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener,
		SeekBar.OnSeekBarChangeListener {
	// Category of the songs being shown
	private int category = -1;
	/**
	 * Value 0, which has no constant here, is the one used for the artist category.
	 */
	private final int ALBUM = 1;
	private final int GENRE = 2;
	private final int PLAYLIST = 3;
	private final int ALLTITLES = 5;
	private final int RECENTLYPLAYED = 6;
	private final int RECENTLYADDED = 7;

	private String title;
	private SongCursorAdapter adapter;
	private ArrayAdapter<Spanned> recentAdapter;
	private Intent launchIntent;
	/**
	 * Position of the first long-press of a range, or -1 while no range is pending.
	 */
	private int pendingPosition = -1;
	/**
	 * Recently added window in days; the seek bar changes it and the loader query reads it.
	 */
	private int daysAgo = 15;
	private ListView songsList;
	private SeekBar seekBar;
	private RefreshReceiver receiver;
	private IntentFilter filter;
	private SharedPreferences prefs;

	/**
	 * Query target, the column matched against the title, and the sort order; onCreate sets them
	 * per category before the loader reads them.
	 */
	private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private String keyColumn = "artist";
	private String sortColumn = "title";
	/**
	 * Track ids of the recently played rows, with row i matching index i, since the ArrayAdapter
	 * cannot supply the ids itself.
	 */
	private ArrayList<Integer> recentIds = new ArrayList<>();
	/**
	 * formatSong reads index 1 as the artist and index 2 as the title.
	 */
	private String[] projection = new String[] {
			BaseColumns._ID,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.TITLE
	};

	private boolean previewing = false;

	/**
	 * Heard only between onResume and onPause; only the recently played category reacts, putting
	 * the newly played track at the top.
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (category == RECENTLYPLAYED) {
				if (intent.getAction().equals(
						"com.melnolio.playlistmanager.RecentlyPlayedActivity.REFRESH")) {
					int songId = 0;
					if (intent.hasExtra("id")) {
						songId = intent.getIntExtra("id", 0);
					}
					// An id of 0, as when the extra is absent, or a list not yet loaded leaves
					// everything unchanged.
					if (songId != 0 && recentAdapter != null) {
						// Find song details from device
						recentAdapter.insert(formatSong(songId), 0);

						// Keep checked items synced
						for (int i=songsList.getCount(); i>0; i--) {
							// Walking from the end copies each position's check state to the next
							// one before that source is overwritten, shifting all marks down by
							// one; position 0 is then cleared for the new song.
							songsList.setItemChecked(i,
									songsList.isItemChecked(i-1));
						}
						songsList.setItemChecked(0, false);

						// The id goes in at index 0 as well, keeping recentIds aligned with the
						// shifted rows.
						recentIds.add(0, songId);
					}
				}
			}
		}
	}

	/**
	 * Looks up one track by id and returns its title in bold above its artist in small text, or
	 * the unknown-name string when no row matches.
	 */
	private Spanned formatSong(int id) {
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Audio.Media._ID+"="+id, null, null);
		cursor.moveToFirst();
		Spanned song;
		if (cursor.getCount() != 0) {
			song = Html.fromHtml("<small><b>"
							+ TextUtils.htmlEncode(cursor
							.getString(2)) + "</b><br />"
							+ TextUtils.htmlEncode(cursor
							.getString(1))
							+ "</small>");
		} else { // error
			song = Html.fromHtml(getString(android.R.string.unknownName));
		}
		cursor.close();
		return song;
	}

	private void loadRecentlyPlayed() {
		recentIds = PlaylistUtils.parseIdList(
				prefs.getString("key_recently_played_songs", null));
		ArrayList<Spanned> recentItems = new ArrayList<>();
		for (int i=0; i<recentIds.size(); i++) {
			// The cap is ten times the count preference, so the default 6 allows 60 rows; ids past
			// it stay in recentIds but get no row.
			if (i >= prefs.getInt("key_recently_played_songs_count", 6) * 10) break;
			recentItems.add(formatSong(recentIds.get(i)));
		}
		recentAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_checked, recentItems);
		songsList.setAdapter(recentAdapter);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableHomeUp() {
		// getActionBar exists only from Honeycomb, so older devices go without the Up button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure external media is available
		String state = Environment.getExternalStorageState();
		// Read-only mounts are accepted as well as read-write ones; any other state shows a toast
		// and closes.
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Toast.makeText(this, getString(R.string.toast_no_external_storage),
					Toast.LENGTH_SHORT).show();
			// Calling super.finish bypasses this class's finish, so no parent activity is opened
			// on this early exit.
			super.finish();
			return;
		}

		setContentView(R.layout.activity_songs_list);

		// Show the Up button in the action bar.
		enableHomeUp();

		// Load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		launchIntent = getIntent();
		filter = new IntentFilter("com.melnolio.playlistmanager.RecentlyPlayedActivity.REFRESH");
		songsList = (ListView) findViewById(R.id.songsList);
		// Created without a cursor; onLoadFinished swaps the loaded one in.
		adapter = new SongCursorAdapter(this, null);
		adapter.setLayoutResId(android.R.layout.simple_list_item_checked);
		setResult(RESULT_OK, new Intent("action_choose_category"));
		seekBar = (SeekBar) findViewById(R.id.seekbar_days_ago);

		// Get category, title and set cursor filters
		if (launchIntent.hasExtra("artist")) {
			category = 0; // title is given by artist name
		} else if (launchIntent.hasExtra("album")) {
			category = ALBUM;
		} else if (launchIntent.hasExtra("genre")) {
			category = GENRE;
		} else if (launchIntent.hasExtra("playlist_name")) {
			category = PLAYLIST;
		} else if (launchIntent.hasExtra("all_titles")) {
			category = ALLTITLES;
		} else if (launchIntent.hasExtra("recently_played")) {
			category = RECENTLYPLAYED;
		} else if (launchIntent.hasExtra("recently_added")) {
			category = RECENTLYADDED;
		} else {
			// no category specified, cannot continue
			super.finish();
			return;
		}

		// Each branch sets the inputs createCursorLoader reads later; for artist and album, the
		// title also serves as the value matched against keyColumn.
		switch (category) {
		case 0: // launchIntent.hasExtra("artist")
			title = launchIntent.getStringExtra("artist");
			// Initial filter match
			keyColumn = MediaStore.Audio.Media.ARTIST;
			sortColumn = MediaStore.Audio.Media.TITLE;
			adapter.setColumn(MediaStore.Audio.Media.TITLE);
			break;
		case ALBUM:
			title = launchIntent.getStringExtra("album");
			keyColumn = MediaStore.Audio.Media.ALBUM;
			sortColumn = MediaStore.Audio.Media.TRACK;
			// Rows are labelled by track id here, so the adapter queries the title and artist for
			// each row.
			adapter.setColumn(MediaStore.Audio.Media._ID);
			break;
		case GENRE:
			title = launchIntent.getStringExtra("genre");
			// Genre and playlist read the members table of the item_id extra, with 0 used when
			// that extra is absent.
			contentUri = MediaStore.Audio.Genres.Members.getContentUri(
					"external", launchIntent.getLongExtra("item_id", 0));
			keyColumn = MediaStore.Audio.Genres.NAME;
			sortColumn = MediaStore.Audio.Media._ID;
			adapter.setColumn(MediaStore.Audio.Media._ID);
			break;
		case PLAYLIST:
			title = launchIntent.getStringExtra("playlist_name");
			contentUri = MediaStore.Audio.Playlists.Members.getContentUri(
					"external", launchIntent.getLongExtra("item_id", 0));
			keyColumn = MediaStore.Audio.Playlists.Members.AUDIO_ID;
			sortColumn = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
			adapter.setColumn(MediaStore.Audio.Media._ID);
			break;
		case ALLTITLES:
			title = getString(R.string.title_activity_all_titles);
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			keyColumn = MediaStore.Audio.Media.TITLE_KEY;
			sortColumn = MediaStore.Audio.Media.TITLE_KEY;
			adapter.setColumn(MediaStore.Audio.Media._ID);
			break;
		case RECENTLYPLAYED:
			title = getString(R.string.title_activity_recently_played);

			// The warning appears whenever this preference is false or unset.
			if (!prefs.getBoolean("key_warning_compatible_players", false)) {
				// Open warning about compatible music players
				DialogHelper.showWarning(SongsListActivity.this,
						R.string.warning_compatible_players);
			}
			break;
		case RECENTLYADDED:
			title = getString(R.string.title_activity_recently_added,
					daysAgo, 0);
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			keyColumn = MediaStore.Audio.Media.DATE_ADDED;
			sortColumn = MediaStore.Audio.Media.DATE_ADDED + " DESC";
			adapter.setColumn(MediaStore.Audio.Media._ID);

			seekBar.setOnSeekBarChangeListener(this);
			seekBar.setVisibility(View.VISIBLE);
			// setProgress can trigger onProgressChanged, which rebuilds the title from the
			// adapter's current count.
			seekBar.setProgress(daysAgo);
			break;
		}

		setTitle(title);

		if (category != RECENTLYPLAYED) {
			// Loader id 0 is the only one; each later restartLoader with id 0 rebuilds the query
			// from the current fields.
			getSupportLoaderManager().initLoader(0, null, this);
			songsList.setAdapter(adapter);
		} else {
			loadRecentlyPlayed();
		}
		songsList.setLongClickable(true);
		songsList.setOnItemLongClickListener(this);

		// In preview mode, the next click plays the song
		songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Taps do nothing unless preview is armed, and each armed tap plays one song and
				// disarms it.
				if (previewing) {
					previewing = false;
					if (category == RECENTLYPLAYED) {
						// The ArrayAdapter reports positions as item ids, so the track id comes
						// from recentIds.
						playSong(recentIds.get(position));
					} else {
						// Cursor rows report their _id column as item id, which for playlists is
						// the aliased audio_id.
						playSong(songsList.getItemIdAtPosition(position));
					}
				}
				return;
			}
		});
	}

	@Override
	public void onResume() {
		if (receiver == null) {
			receiver = new RefreshReceiver();
		}
		// Registered on every resume and removed on pause, so broadcasts are handled only while
		// the activity is in front.
		registerReceiver(receiver, filter);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				//we are ok, receiver is already unregistered
			}
		}
		super.onPause();
	}

	public void playSong(long songId) {
		// For an id of 42 this appends /42 to the external media URI, and ACTION_VIEW on it asks a
		// player to open that track.
		Uri outUri = Uri.withAppendedPath(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				String.valueOf(songId));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(outUri);

		// Only launch if there is an app which can handle this
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return createCursorLoader(id, args);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves the old cursor open, since the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);
		if (category == RECENTLYADDED) { // update counter
			updateTitle();
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// The adapter drops its cursor so the list stops reading one the loader is about to close.
		adapter.swapCursor(null);
	}

	public android.support.v4.content.CursorLoader createCursorLoader(int id, Bundle args) {
		String[] columns = new String[] {
				BaseColumns._ID,
				MediaStore.Audio.Media.TITLE,
				keyColumn
		};

		if (category == GENRE) {
			// Query a different table for track IDs
			columns = new String[] { "_id" };
			// The genre members table is read without a filter, sorted by sortColumn.
			return new android.support.v4.content.CursorLoader(
					this, contentUri, columns, null, null, sortColumn);
		}

		if (category == PLAYLIST) {
			// Aliasing audio_id as _id makes the item ids track ids rather than playlist row ids,
			// which playing and adding need.
			columns = new String[] { "audio_id as _id" };
			return new android.support.v4.content.CursorLoader(
					this, contentUri, columns, null, null, sortColumn);
		}
		
		String where = null;
		String[] selectionArgs = null;
		
		if (category == ALLTITLES) { // don't use where clause, just sort
			return new android.support.v4.content.CursorLoader(this, contentUri, columns,
						where, selectionArgs, sortColumn);
		}
		
		if (category == RECENTLYADDED) {
			// Only songs added within the last daysAgo days
			// (keyColumn is in seconds)
			GregorianCalendar date = new GregorianCalendar();
			// With daysAgo 15, the calendar moves 15 days back from now, and dividing the millis
			// by 1000 gives epoch seconds to compare with date_added.
			date.add(GregorianCalendar.DAY_OF_MONTH, -1 * daysAgo);
			long seconds = date.getTimeInMillis() / 1000L;
			where = keyColumn + ">" + String.valueOf(seconds);
			return new android.support.v4.content.CursorLoader(this,
					contentUri, columns, where, selectionArgs, sortColumn);
		}
		
		where = keyColumn + "=?";
		// The title from the intent is passed as a bound argument, so artist and album match their
		// keyColumn exactly.
		selectionArgs = new String[] { title };
		return new android.support.v4.content.CursorLoader(this, contentUri, columns,
				where, selectionArgs, sortColumn);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.songs_list, menu);
		// The sort toggle appears only for playlists, the one category whose sort order it
		// changes.
		if (category == PLAYLIST) {
			menu.findItem(R.id.action_change_sorting_order).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_add_to_playlists:
			ArrayList<Integer> ids = new ArrayList<>();
			SparseBooleanArray checked = songsList.getCheckedItemPositions();
			if (category == RECENTLYPLAYED) {
				// Reverse order for recently played songs
				for (int i = songsList.getCount()-1; i >= 0; i--) {
					if (checked.get(i)) {
						ids.add(recentIds.get(i));
					}
				}
			} else {
				// Need the IDs
				for (int i = 0; i < songsList.getCount(); i++) {
					if (checked.get(i)) {
						ids.add((int) songsList.getItemIdAtPosition(i));
					}
				}
			}
			if (!ids.isEmpty()) {
				Intent intent = new Intent(this,
						AddDialogActivity.class);
				intent.setAction("action_add_multiple");
				// The ids travel as the list's toString text, for example [12, 7].
				intent.putExtra("ids", ids.toString());
				startActivity(intent);
			}
			return true;

		case R.id.action_change_sorting_order:
			if (category == PLAYLIST) {
				int resId;

				// Uncheck all because the items being displayed may
				// change while they're checked
				for (int i=0; i<songsList.getCount(); i++) {
					songsList.setItemChecked(i, false);
				}

				// Each press moves on one step: play order, then title, then artist, then back to
				// play order.
				if (MediaStore.Audio.Playlists.Members.PLAY_ORDER.equals(sortColumn)) {
					sortColumn = MediaStore.Audio.Media.TITLE;
					resId = R.string.toast_sorting_by_title;
					Toast.makeText(this,
							getString(resId), Toast.LENGTH_SHORT).show();
				} else if (MediaStore.Audio.Media.TITLE.equals(sortColumn)) {
					sortColumn = MediaStore.Audio.Media.ARTIST;
					resId = R.string.toast_sorting_by_artist;
					Toast.makeText(this,
							getString(resId), Toast.LENGTH_SHORT).show();
				} else if (MediaStore.Audio.Media.ARTIST.equals(sortColumn)) {
					sortColumn = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
					resId = R.string.toast_sorting_by_playlist_order;
					Toast.makeText(this,
							getString(resId), Toast.LENGTH_SHORT).show();
				}

				// Restarting reruns createCursorLoader, which picks up the new sortColumn.
				getSupportLoaderManager().restartLoader(0, null, this);
			}
			return true;
		case R.id.action_play_preview:
			previewing = !previewing;
			if (previewing) {
				Toast.makeText(this,
						R.string.toast_launch_music_player, Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.action_select_all:
			boolean checkAll = false;
			int checkedCount = DialogHelper.countCheckedItems(songsList);
			// Checks every row unless all are already checked, in which case all are cleared: 9 of
			// 10 checked gives all checked, 10 of 10 gives none.
			if (checkedCount != songsList.getCount()) {
				checkAll = true;
			}
			for (int i=0; i<songsList.getCount(); i++) {
				songsList.setItemChecked(i, checkAll);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void finish() {
		Intent intent;
		// The three top-level categories go back to SelectOneListActivity and clear the activities
		// above it; the others go back to DualModeListActivity with the category and the saved
		// list position.
		if (category == ALLTITLES
				|| category == RECENTLYADDED
				|| category == RECENTLYPLAYED) {
			// launch back to SelectOneListActivity
			intent = new Intent(this, SelectOneListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("action_choose_category");
		} else {
			// launch back to DualModeListActivity
			intent = new Intent(this, DualModeListActivity.class);
			intent.setAction("action_choose_category");
			intent.putExtra("category", category);
			if (launchIntent.hasExtra("position")) {
				intent.putExtra("position",
						launchIntent.getIntExtra("position", 0));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
		Long-press two items to check every item between them
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		Vibrator v;
		v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(30);

		// The first long-press records an anchor; the second checks the inclusive range between
		// the two presses and clears the anchor.
		if (pendingPosition < 0) {
			pendingPosition = position;
			Toast.makeText(this,
					getString(R.string.toast_long_click_again), Toast.LENGTH_SHORT).show();
		} else {
			int lower = position;
			int upper = pendingPosition;

			// Ensure upper is the smaller position
			if (position < pendingPosition) {
				upper = position;
				lower = pendingPosition;
			}
			// For presses at 7 and then 3, positions 3 through 7 get checked.
			for (int i=upper; i<=lower; i++) {
				songsList.setItemChecked(i, true);
			}
			pendingPosition = -1;
		}
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
		// Only the title follows the drag; the query reruns when the touch ends, in
		// onStopTrackingTouch.
		daysAgo = value;
		updateTitle();
	}

	private void updateTitle() {
		title = getString(R.string.title_activity_recently_added,
				daysAgo, adapter.getCount());
		setTitle(title);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		getSupportLoaderManager().restartLoader(0, null, this);
	}
}
