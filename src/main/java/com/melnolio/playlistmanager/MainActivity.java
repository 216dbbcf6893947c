/*
 * Main screen of the app: a dashboard of buttons that open other activities or run the playlist
 * share and file delete dialogs, plus a search bar that swaps the dashboard for three result
 * lists. Focusing the search field slides the results in. Each edit goes to onSearchTextChanged,
 * which drives three loaders (ids 0, 1 and 2 for titles, artists and albums). buildCursorLoader
 * builds their queries from the current search text, and onLoadFinished hands each cursor to its
 * adapter. Sharing reads a playlist's members from the media store, formats them by a chosen
 * pattern and offers copy or send. Deleting runs in an AsyncTask that removes each member file
 * from disk and from the media store, with progress and failures shown in dialogs.
 */
package com.melnolio.playlistmanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnolio.playlistmanager.dynamic.DynamicPlaylistsActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own loader callback, click listener for the six dashboard buttons and item click
 * listener for the three result lists, dispatching on the loader id or view id.
 */
public class MainActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, OnClickListener, OnItemClickListener {

	// Dashboard
	private Button addToPlaylistsButton, removeFromPlaylistButton, removeDuplicatesButton, dynamicPlaylistsButton, shareButton, deleteFilesButton;

	// Search
	private LinearLayout dashboardLayout, searchResultsLayout;
	private EditText searchEdit;
	private ListView titlesListView, artistsListView, albumsListView;
	private TitleArtistCursorAdapter titlesAdapter;
	private ArtistCursorAdapter artistsAdapter;
	private AlbumCursorAdapter albumsAdapter;
	/**
	 * Loaded once in loadAnimations; each listener toggles a layout's visibility, so a sliding-out
	 * view ends GONE and a sliding-in view is VISIBLE from its first frame.
	 */
	private Animation slideOutTopAnimation = null, slideInTopAnimation = null, slideInBottomAnimation = null, slideOutBottomAnimation = null;
	/**
	 * searchActive is true between showSearchMode and hideSearchMode and decides what back and the
	 * home button do; loaderStarted is true once initLoader has run for the three loaders, is
	 * cleared when they are destroyed, and chooses between initLoader and restartLoader.
	 */
	private boolean searchActive = false, loaderStarted = false;

	/**
	 * Projections for the three search loaders, each with _ID first, then the title and artist,
	 * the artist, or the album name.
	 */
	private final String[] titleColumns = { BaseColumns._ID, Media.TITLE, Media.ARTIST };
	private final String[] artistColumns = { BaseColumns._ID, Artists.ARTIST };
	private final String[] albumColumns = { BaseColumns._ID, Albums.ALBUM };

	private SharedPreferences preferences = null;

	/**
	 * Deletes every file in one playlist off the UI thread: the playlist id is passed to execute,
	 * a non-cancelable progress dialog spans the work, and the returned string is null on full
	 * success or a message to show otherwise.
	 */
	private class DeletePlaylistFilesTask extends AsyncTask<Integer, Integer, String> {

		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Integer... params) {
			return deleteFiles(params);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle(R.string.title_dialog_deleting);
			progressDialog.setMessage(getString(R.string.warning_dont_leave));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// A maximum of 100 matches the percentages published by deleteFiles.
			progressDialog.setMax(100);

			// ProgressDialog's number and percent formats can only be set from Honeycomb on, hence
			// the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setProgressNumberFormat("");
				progressDialog.setProgressPercentFormat(null);
			}

			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
			Log.d("MainActivity", "onProgressUpdate : " + values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected String deleteFiles(Integer... params) {
			// The Integer id is widened to long for getContentUri; the query pairs each member's
			// audio id (column 0) with its file path (column 1).
			long playListId = params[0];
			Log.d("MainActivity", "Plalist ID : " + playListId);

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(Playlists.Members.getContentUri("external", playListId), new String[] { Playlists.Members.AUDIO_ID, Media.DATA }, null, null, null);
			ArrayList<String> deleted = new ArrayList<String>();
			ArrayList<String> notDeleted = new ArrayList<String>();
			String filePath = null;
			// A float counter, so index / count divides without truncating to zero.
			float index = 0;

			if (cursor != null) {
				for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
					// Progress is published before each row is handled, so with four rows it goes
					// 0, 25, 50, 75 and the dialog is dismissed rather than filled.
					publishProgress((int) ((index / cursor.getCount()) * 100));
					index++;
					filePath = cursor.getString(1);
					try {
						// The media store row is removed only after the file itself is deleted, so
						// a file that stays on disk also stays in the library and is listed in
						// notDeleted.
						if ((new File(filePath)).delete()) {
							resolver.delete(Media.EXTERNAL_CONTENT_URI, BaseColumns._ID + "=" + cursor.getInt(0), null);
							deleted.add(filePath);
						} else {
							notDeleted.add(filePath);
						}
					} catch (Exception e) {
						Log.d("MainActivity", "Couldn't delete : " + filePath, e);
						notDeleted.add(filePath);
					}
				}

				cursor.close();
				Log.d("MainActivity", "DELETED : " + deleted.toString());
				Log.d("MainActivity", "NOT DEL : " + notDeleted.toString());

				// A null result tells showResult that every file went.
				if (notDeleted.isEmpty()) {
					return null;
				} else {
					return "The following files couln't be deleted : \n" + notDeleted.toString();
				}
			} else {
				// Reached when the member query returns no cursor at all.
				return "No files to delete. An error may have occured... or your playlist is empty.";
			}
		}

		/**
		 * Always dismisses the progress dialog; a warning dialog follows only when deleteFiles
		 * returned a message.
		 */
		protected void showResult(String result) {
			progressDialog.dismiss();

			if (result != null) {
				new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.title_dialog_warning)
					.setMessage(result)
					.setPositiveButton(getString(android.R.string.ok), null)
					.show();
			}
		}
	}

	/**
	 * Builds a plain-text listing of a playlist in play order and offers it in a dialog, to send
	 * through a share chooser or, from Honeycomb on, to copy to the clipboard. title becomes the
	 * share subject and the clip label; pattern is the index chosen in showPatternDialog.
	 */
	private void sharePlaylist(long playlistId, int pattern, final String title) {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(Playlists.Members.getContentUri("external", playlistId), new String[] { Playlists.Members.AUDIO_ID, Media.DISPLAY_NAME, Media.TITLE, Media.ARTIST, Media.ALBUM }, null, null, Playlists.Members.PLAY_ORDER);

		final StringBuilder playlist = new StringBuilder();
		int i = 0;

		if (cursor != null) {
			for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
				// Patterns above 3 are the numbered variants of patterns 0 to 3
				int format = pattern;
				// Example: pattern 5 maps to format 1 and prefixes a running number, giving lines
				// such as "1 - Artist - Title".
				if (pattern > 3) {
					format = pattern - 4;
					// i only advances for numbered patterns, so numbering starts at 1.
					i++;
					playlist.append(String.valueOf(i) + " - ");
				}

				Log.d("MainActivity", "Count : " + i);

				// Cursor columns are 1 display name, 2 title, 3 artist, 4 album. Format 0 is title
				// only, 1 is artist and title, 2 is artist, album and title; 3 and any higher
				// value fall to the display name.
				switch (format) {
				case 0:
					playlist.append(cursor.getString(2));
					break;
				case 1:
					playlist.append(cursor.getString(3) + " - " + cursor.getString(2));
					break;
				case 2:
					playlist.append(cursor.getString(3) + " - " + cursor.getString(4) + " - " + cursor.getString(2));
					break;
				default:
					playlist.append(cursor.getString(1));
					break;
				}
				playlist.append("\n");
			}

			cursor.close();
		}

		// The builder stays empty when the cursor was null or had no rows, and a toast replaces
		// the dialog then.
		if (playlist != null && !"".equals(playlist.toString())) {
			Log.d("MainActivity", playlist.toString());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(playlist.toString());
			builder.setNegativeButton(android.R.string.cancel, null);

			// The copy button is added only on Honeycomb and later, the API level that brings
			// ClipData and android.content.ClipboardManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder.setNeutralButton(R.string.button_copy_to_clipboard, new DialogInterface.OnClickListener() {

					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clipboardMan = (ClipboardManager) getSystemService(Service.CLIPBOARD_SERVICE);
						clipboardMan.setPrimaryClip(ClipData.newPlainText(title, playlist.toString()));
					}
				});
			}

			builder.setPositiveButton(R.string.button_share_text, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// ACTION_SEND wrapped in a chooser, so the user picks the receiving app each
					// time.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					sendIntent.putExtra(Intent.EXTRA_TEXT, playlist.toString());
					startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.title_dialog_share_with)));
				}
			});
			builder.show();
		} else {
			Toast.makeText(MainActivity.this, R.string.toast_error_building_playlist_share, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Second step of sharing: lists the playlist_patterns array and passes the chosen index to
	 * sharePlaylist as the pattern, so the array's order must match the format cases there.
	 */
	private void showPatternDialog(final long playlistId, final String title) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_dialog_choose_pattern);
		builder.setItems(R.array.playlist_patterns, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("MainActivity", "ID : " + playlistId + " ; " + which + " ; " + title + " ; ");
				sharePlaylist(playlistId, which, title);
			}
		});
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
		builder.show();
	}

	/*
	 * SEARCH-RELATED METHODS
	 */

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showSearchMode() {
		// Entered when the search field gains focus; on Honeycomb and later the action bar shows
		// the up arrow, which onOptionsItemSelected treats as leaving search mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ab.setHomeButtonEnabled(true);
			}
		}

		// Both animations run together; their listeners hide the dashboard at the end and show the
		// results at the start.
		dashboardLayout.startAnimation(slideOutTopAnimation);
		searchResultsLayout.startAnimation(slideInTopAnimation);
		searchActive = true;
	}

	/**
	 * Reverses showSearchMode; called from the home button and from back while search is active.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void hideSearchMode() {
		// The keyboard is hidden first, using the window token of whichever view has focus at that
		// moment.
		hideKeyboard();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ab.setHomeButtonEnabled(false);
			}
		}

		searchEdit.clearFocus();
		// Clearing the text fires the TextWatcher, so onSearchTextChanged receives an empty string
		// and empties all three adapters.
		searchEdit.setText("");
		// The slide back runs only when search mode was active, so a repeated call does not
		// animate the dashboard in again.
		if (searchActive) {
			dashboardLayout.startAnimation(slideInBottomAnimation);
			searchResultsLayout.startAnimation(slideOutBottomAnimation);
		}
		searchActive = false;
	}

	private void hideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Last step of the delete flow, after the general warning in onClick: pick a playlist, confirm
	 * again by its name, then start DeletePlaylistFilesTask with its id. The position i indexes
	 * both getPlaylistNames and getPlaylistIds, so those lists must share their order with
	 * getPlaylistNameArray.
	 */
	private void confirmDeletePlaylistFiles() {
		final PlaylistUtils playlists = new PlaylistUtils(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_dialog_choose_playlist);
		builder.setItems(playlists.getPlaylistNameArray(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
				b.setTitle(R.string.title_dialog_are_you_sure);
				b.setMessage(getString(R.string.warning_delete_files_in, playlists.getPlaylistNames().get(i)));
				b.setNegativeButton(getString(android.R.string.cancel), null);
				b.setPositiveButton(getString(R.string.button_delete_forever), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeletePlaylistFilesTask().execute(playlists.getPlaylistIds().get(i));
					}
				});
				b.show();
			}
		});
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
		builder.show();
	}

	/*
	 * BEGIN GENERIC OVERRIDEN METHODS
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Get settings
		preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		// Generate dashboard buttons
		addToPlaylistsButton = (Button) findViewById(R.id.dashboard_add_to_playlists);
		// Every dashboard button routes to onClick, which switches on the view id.
		addToPlaylistsButton.setOnClickListener(this);
		removeFromPlaylistButton = (Button) findViewById(R.id.dashboard_remove_from_playlist);
		removeFromPlaylistButton.setOnClickListener(this);
		removeDuplicatesButton = (Button) findViewById(R.id.dashboard_remove_duplicates);
		removeDuplicatesButton.setOnClickListener(this);
		dynamicPlaylistsButton = (Button) findViewById(R.id.dashboard_dynamic_playlists);
		dynamicPlaylistsButton.setOnClickListener(this);
		shareButton = (Button) findViewById(R.id.dashboard_share);
		shareButton.setOnClickListener(this);
		deleteFilesButton = (Button) findViewById(R.id.dashboard_delete_files);
		deleteFilesButton.setOnClickListener(this);

		// Search bar
		searchEdit = (EditText) findViewById(R.id.search_edit);
		// afterTextChanged passes the full text on every edit, including the clear in
		// hideSearchMode.
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				onSearchTextChanged(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus enters search mode; leaving it is handled by hideSearchMode.
				if (hasFocus) {
					showSearchMode();
				}
			}
		});

		dashboardLayout = (LinearLayout) findViewById(R.id.dashboard);
		searchResultsLayout = (LinearLayout) findViewById(R.id.search_results);
		titlesAdapter = new TitleArtistCursorAdapter(this);
		artistsAdapter = new ArtistCursorAdapter(this);
		albumsAdapter = new AlbumCursorAdapter(this);

		titlesListView = (ListView) findViewById(R.id.search_results_titles);
		// All three lists share onItemClick, which switches on the list's id.
		titlesListView.setOnItemClickListener(this);
		titlesListView.setAdapter(titlesAdapter);
		artistsListView = (ListView) findViewById(R.id.search_results_artists);
		artistsListView.setOnItemClickListener(this);
		artistsListView.setAdapter(artistsAdapter);
		albumsListView = (ListView) findViewById(R.id.search_results_albums);
		albumsListView.setOnItemClickListener(this);
		albumsListView.setAdapter(albumsAdapter);

		// The animation fields stay null until this call, and showSearchMode and hideSearchMode
		// start them.
		loadAnimations();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Request code 2 is the one onResume uses. An empty result array (a cancelled request) or a
	 * denial shows a toast and closes the activity.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
				} else {

					Toast.makeText(this, R.string.toast_permission_external_storage_refused, Toast.LENGTH_LONG).show();
					this.finish();

					// permission denied
				}
				return;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The home item is only enabled while searching, where the up arrow leaves search mode
		// instead of navigating.
		if (itemId == android.R.id.home) {
			hideSearchMode();
			return true;
		}

		Intent i;

		switch (itemId) {
		case R.id.action_settings:
			i = new Intent(this, SettingsActivity.class);
			break;
		case R.id.action_about:
			i = new Intent(MainActivity.this, AboutActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(i);

		return true;
	}

	/**
	 * Checked on every resume, so a missing grant is asked for again each time the activity
	 * returns to the foreground; the answer arrives in onRequestPermissionsResult.
	 */
	protected void onResume() {
		super.onResume();

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				2);
		}
	}

	/*
	 * END GENERIC OVERRIDEN METHODS
	 */

	/*
	 * BEGIN ANIMATION METHODS
	 */

	private void loadAnimations() {
		slideOutTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		slideOutTopAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				// GONE rather than INVISIBLE, so the hidden dashboard takes no layout space.
				dashboardLayout.setVisibility(View.GONE);
			}
		});

		slideInTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		slideInTopAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				searchResultsLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {}
		});

		slideInBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		slideInBottomAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				dashboardLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {}
		});

		slideOutBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		slideOutBottomAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				searchResultsLayout.setVisibility(View.GONE);
			}
		});
	}

	/*
	 * END ANIMATION METHODS
	 */

	/*
	 * BEGIN LOADER-RELATED METHODS
	 */

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Delegates to buildCursorLoader, which reads the search text when the loader is created;
		// args is not used.
		return buildCursorLoader(id, args);
	}

	public void onLoaderReset(Loader<Cursor> loader) {

		// Drops the adapter's cursor when its loader is reset, so the list no longer reads from
		// the loader's old data.
		switch (loader.getId()) {
		case 0:
			titlesAdapter.swapCursor(null);
			break;
		case 1:
			artistsAdapter.swapCursor(null);
			break;
		case 2:
			albumsAdapter.swapCursor(null);
			break;
		default:
			break;
		}
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each result list is hidden when its cursor has no rows, so only categories with matches
		// are shown.
		switch (loader.getId()) {
		case 0:
			titlesAdapter.swapCursor(cursor);
			if (titlesAdapter.getCount() == 0) {
				titlesListView.setVisibility(View.GONE);
			} else {
				titlesListView.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			artistsAdapter.swapCursor(cursor);
			if (artistsAdapter.getCount() == 0) {
				artistsListView.setVisibility(View.GONE);
			} else {
				artistsListView.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			albumsAdapter.swapCursor(cursor);
			if (albumsAdapter.getCount() == 0) {
				albumsListView.setVisibility(View.GONE);
			} else {
				albumsListView.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called after every edit. Under two characters all lists are emptied without querying;
	 * otherwise the three loaders are created the first time and restarted afterwards so they pick
	 * up the new text.
	 */
	public void onSearchTextChanged(String s) {

		// Any loader still running is torn down and loaderStarted cleared, so long-enough text
		// then goes through initLoader again instead of restartLoader.
		if (getSupportLoaderManager().hasRunningLoaders()) {
			getSupportLoaderManager().destroyLoader(0);
			getSupportLoaderManager().destroyLoader(1);
			getSupportLoaderManager().destroyLoader(2);
			loaderStarted = false;
		}

		if (s.length() < 2) {
			titlesAdapter.swapCursor(null);
			artistsAdapter.swapCursor(null);
			albumsAdapter.swapCursor(null);
		} else if (!loaderStarted) {
			loaderStarted = true;
			getSupportLoaderManager().initLoader(0, null, this);
			getSupportLoaderManager().initLoader(1, null, this);
			getSupportLoaderManager().initLoader(2, null, this);
		} else {
			getSupportLoaderManager().restartLoader(0, null, this);
			getSupportLoaderManager().restartLoader(1, null, this);
			getSupportLoaderManager().restartLoader(2, null, this);
		}
	}

	/**
	 * Each query binds a LIKE argument that wraps the current search text, so "ab" becomes "%ab%"
	 * and matches anywhere in the name; results are sorted by the matched column.
	 */
	public CursorLoader buildCursorLoader(int id, Bundle args) {
		switch (id) {
		case 0:
			return new CursorLoader(this, Media.EXTERNAL_CONTENT_URI, titleColumns, Media.TITLE + " LIKE ?", new String[] { "%" + searchEdit.getText().toString() + "%" }, Media.TITLE);
		case 1:
			return new CursorLoader(this, Artists.EXTERNAL_CONTENT_URI, artistColumns, Artists.ARTIST + " LIKE ?", new String[] { "%" + searchEdit.getText().toString() + "%" }, Artists.ARTIST);
		case 2:
			return new CursorLoader(this, Albums.EXTERNAL_CONTENT_URI, albumColumns, Albums.ALBUM + " LIKE ?", new String[] { "%" + searchEdit.getText().toString() + "%" }, Albums.ALBUM);
		default:
			// onSearchTextChanged only ever requests ids 0 to 2.
			return new CursorLoader(this, null, null, null, null, null);
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves search mode first; only from the dashboard does it follow the default
		// behavior.
		if (searchActive) {
			hideSearchMode();
		} else {
			super.onBackPressed();
		}
	}

	/*
	 * END LOADER-RELATED METHODS
	 */

	/**
	 * Called when a view has been clicked.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	public void onClick(View v) {
		Intent i;
		// Buttons that open another activity break out to the shared startActivity below; share
		// and delete show dialogs and return.
		switch (v.getId()) {
		case R.id.dashboard_add_to_playlists:
			i = new Intent(this, SelectOneListActivity.class);
			// The action string tells SelectOneListActivity which flow to run: adding here,
			// removing for the next button.
			i.setAction("action_choose_category");
			break;
		case R.id.dashboard_remove_from_playlist:
			i = new Intent(this, SelectOneListActivity.class);
			i.setAction("action_start_removing");
			break;
		case R.id.dashboard_remove_duplicates:
			i = new Intent(this, RemoveDuplicatesActivity.class);
			break;
		case R.id.dashboard_dynamic_playlists:
			i = new Intent(this, DynamicPlaylistsActivity.class);
			break;
		case R.id.dashboard_share:

			// Sharing flow: pick a playlist, then a pattern in showPatternDialog; the position
			// indexes the id and name lists together.
			final PlaylistUtils playlists = new PlaylistUtils(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.title_dialog_choose_playlist);
			builder.setItems(playlists.getPlaylistNameArray(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					showPatternDialog(playlists.getPlaylistIds().get(i), playlists.getPlaylistNames().get(i));
				}
			});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
			builder.show();
			return;
		case R.id.dashboard_delete_files:
			// First of two warnings before deletion; OK leads to confirmDeletePlaylistFiles and
			// its second, per-playlist warning.
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.title_dialog_warning);
			b.setMessage(R.string.warning_delete_files);
			b.setNegativeButton(getString(android.R.string.cancel), null);
			b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					confirmDeletePlaylistFiles();
				}
			});
			b.show();
			return;
		default:
			return;
		}

		startActivity(i);
	}

	/**
	 * Callback method to be invoked when an item in this AdapterView has been
	 * clicked.
	 * 
	 * @param parent
	 *            The AdapterView where the click happened.
	 * @param view
	 *            The view within the AdapterView that was clicked (this will be
	 *            a view provided by the adapter)
	 * @param position
	 *            The position of the view in the adapter.
	 * @param id
	 *            The row id of the item that was clicked.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i;
		switch (parent.getId()) {
		// Titles start AddDialogActivity directly and return, so they skip the new-task flag and
		// slide transition given to the artist and album cases.
		case R.id.search_results_titles:

			Log.d("MainActivity", "ID : " + id);
			i = new Intent(MainActivity.this, AddDialogActivity.class);
			i.setAction("action_add_single");
			// The row's text1 label is passed as the track name, along with the row id narrowed to
			// int.
			i.putExtra("track", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
			i.putExtra("id", (int) id);
			startActivity(i);
			return;
		case R.id.search_results_artists:
			i = new Intent(this, SongsListActivity.class);
			i.setAction("action_browse_selected_songs");
			// Artists and albums both open SongsListActivity with the same action; only the
			// extra's key, artist or album, says what to filter by.
			i.putExtra("artist", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
			break;
		case R.id.search_results_albums:
			i = new Intent(this, SongsListActivity.class);
			i.setAction("action_browse_selected_songs");
			i.putExtra("album", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
			break;
		default:
			return;
		}

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
}
