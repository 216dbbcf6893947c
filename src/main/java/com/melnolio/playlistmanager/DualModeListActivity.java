/*
 * Lists artists, albums, genres or playlists from MediaStore, chosen by the "category" extra,
 * using a CursorLoader that feeds SongCursorAdapter. Tapping a row in normal mode opens
 * SongsListActivity for that item. A long press or the menu switches to multi-select mode, where
 * the ids and names of checked rows are tracked. The add-to-playlists action turns that selection
 * into song ids and hands them to AddDialogActivity as a bracketed list string. onCreate must set
 * column, contentUri and sortOrder before initLoader, because createCursorLoader reads them.
 */
package com.melnolio.playlistmanager;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class DualModeListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Kept in step with selectedIds by the click handler; the names drive the artist/album query,
	 * and the ids drive the genre/playlist member queries.
	 */
	private ArrayList<String> selectedNames = new ArrayList<>();
	private ArrayList<Long> selectedIds = new ArrayList<>();
	private int category;
	private ListView listView;
	private Intent intent;
	private boolean selectMode = false;
	/**
	 * Captured in onCreateOptionsMenu and used by toggleSelectMode to show or hide the add action.
	 */
	private android.view.Menu menu;
	/**
	 * These defaults stay in effect only when the category is outside 0–3, in which case the
	 * artist column of the Media table is listed.
	 */
	private String column = "artist";
	private String extraKey = column;
	private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private String sortOrder = null;
	private SongCursorAdapter adapter;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableHomeUp() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Swaps the row layout between plain and checkable rows, then sets the adapter again so
	 * existing rows are rebuilt with the new layout while the first visible position is kept. The
	 * selections are cleared because changing the choice mode drops the checked state.
	 */
	private void toggleSelectMode() {
		selectMode = !selectMode;
		if (selectMode) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			adapter.setLayoutResId(android.R.layout.simple_list_item_checked);
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			adapter.setLayoutResId(android.R.layout.simple_list_item_1);
		}
		int pos = listView.getFirstVisiblePosition();
		listView.setAdapter(adapter);
		listView.setSelection(pos);

		selectedIds.clear();
		selectedNames.clear();

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			menu.findItem(R.id.action_add_to_playlists).setVisible(selectMode);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return createCursorLoader(id, args);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		if (intent.hasExtra("position")) {
			listView.setSelection(intent.getIntExtra("position", 0));
		}
	}

	/**
	 * The projection keeps _ID because CursorAdapter-based adapters require that column, plus the
	 * one display column for the category.
	 */
	public CursorLoader createCursorLoader(int id, Bundle args) {
		String[] mProjection = {
				BaseColumns._ID,
				column
		};
		return new CursorLoader(this, contentUri, mProjection, null, null, sortOrder);
	}

	/**
	 * Starts SelectOneListActivity and finishes the current one.
	 **/

	@Override
	public void finish() {
		// Any call to finish, including from the home button, goes up to SelectOneListActivity
		// with CLEAR_TOP and a slide-out animation.
		Intent up = new Intent(this, SelectOneListActivity.class);
		up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		up.setAction("action_choose_category");
		startActivity(up);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dual_mode_list);
		enableHomeUp();

		intent = getIntent();

		// The category must index R.array.categories, which is used for the title below.
		category = intent.getIntExtra("category", 0);
		listView = (ListView) findViewById(R.id.dualModeList);
		adapter = new SongCursorAdapter(this, null);

		selectedIds.clear();
		setResult(RESULT_OK, new Intent("action_choose_category"));

		String[] categories = getResources().getStringArray(R.array.categories);
		setTitle(categories[category]);

		switch (category) {
			case 0:
				column = MediaStore.Audio.ArtistColumns.ARTIST;
				extraKey = MediaStore.Audio.ArtistColumns.ARTIST;
				sortOrder = null;
				contentUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
				break;
			case 1:
				column = MediaStore.Audio.Albums.ALBUM;
				extraKey = MediaStore.Audio.AlbumColumns.ALBUM;
				sortOrder = MediaStore.Audio.AlbumColumns.ALBUM;
				contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				break;
			case 2:
				column = MediaStore.Audio.GenresColumns.NAME;
				extraKey = "genre";
				sortOrder = column;
				contentUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
				break;
			case 3:
				column = MediaStore.Audio.PlaylistsColumns.NAME;
				extraKey = "playlist_name";
				sortOrder = column;
				contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				break;
		}

		adapter.setColumn(column);
		// Started only after the category switch so that the loader queries the chosen URI and
		// column.
		getSupportLoaderManager().initLoader(0, null, this);

		listView.setAdapter(adapter);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!selectMode) {
					toggleSelectMode();
				}
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The row's displayed name becomes the extra under extraKey, so SongsListActivity
				// receives, for example, "artist" or "genre" with the visible text.
				if (!selectMode) {
					selectedIds.clear();
					Intent intent = new Intent(
							DualModeListActivity.this,
							SongsListActivity.class);
					intent.setAction("action_browse_selected_songs");
					intent.putExtra(extraKey, ((TextView) view
							.findViewById(android.R.id.text1)).getText()
							.toString());
					intent.putExtra("item_id", id);
					intent.putExtra("position",
							listView.getFirstVisiblePosition());

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				} else {
					String text = ((TextView) view
							.findViewById(android.R.id.text1)).getText()
							.toString();
					// ListView has already toggled the checked state when this runs. Because id is
					// boxed to Long, remove matches by value rather than by index.
					if (!listView.isItemChecked(position)) {
						selectedIds.remove(id);
						selectedNames.remove(text);
					} else {
						selectedIds.add(id);
						selectedNames.add(text);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dual_mode_list, menu);
		this.menu = menu;
		// The add action is visible only in select mode, matching what toggleSelectMode sets
		// later.
		this.menu.findItem(R.id.action_add_to_playlists).setVisible(selectMode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_switch_select_mode:
				toggleSelectMode();
				return true;
			case R.id.action_add_to_playlists:
				if (!selectMode) return super.onOptionsItemSelected(menuItem);
				if (DialogHelper.countCheckedItems(listView) > 0) {
					/**
					 * we get list of songs that beong to
					 * selected category and insert it to
					 * the start of AddDialogActivity.
					 * Using selectedIds wont work
					 * because playlists store ids
					 * for songs, and selectedIds
					 * stores id for selected categories.
					 */
					String stringIds = new String();
					// For genres, a HashSet merges songs that belong to several selected genres,
					// so no id is repeated, but the order is lost.
					if (category == 2) {
						HashSet<Long> ids = new HashSet<>();
						for (int i = 0; i < selectedIds.size(); i++) {
							Cursor cursor = PlaylistUtils.query(
									this,
									MediaStore.Audio.Genres.Members
											.getContentUri("external", selectedIds
													.get(i)),
									new String[]{MediaStore.Audio.Genres.Members._ID},
									null, null, MediaStore.Audio.Genres.Members._ID);
							if (cursor != null) {
								boolean hasrows = cursor.moveToFirst();
								while (hasrows) {
									ids.add(cursor.getLong(0));
									hasrows = cursor.moveToNext();
								}
								cursor.close();
							}
						}
						stringIds = ids.toString();
					} else if (category == 3) {
						ArrayList<Long> ids = new ArrayList<>();
						for (int i = 0; i < selectedIds.size(); i++) {
							final String[] members_projection = {
									MediaStore.Audio.Playlists.Members._ID,
									MediaStore.Audio.Playlists.Members.AUDIO_ID,
									MediaStore.Audio.Playlists.Members.TITLE,
									MediaStore.Audio.Playlists.Members.ARTIST
							};
							final Cursor cursor = PlaylistUtils.query(
									this,
									MediaStore.Audio.Playlists.Members
											.getContentUri("external", selectedIds
													.get(i)),
									members_projection,
									null, null, null);
							if (cursor != null) {
								boolean hasrows = cursor.moveToFirst();
								while (hasrows) {
									// Column 1 is AUDIO_ID, the song's id, rather than the
									// playlist-member row id in column 0; duplicates across
									// playlists are kept.
									ids.add(cursor.getLong(1));
									hasrows = cursor.moveToNext();
								}
								cursor.close();
							}
						}
						stringIds = ids.toString();
					} else {
						// For artists and albums, songs are matched by name with one "column=? OR"
						// clause per selected name. For example, names A and B give "artist=? OR
						// artist=?" with the arguments [A, B], sorted by that column.
						ArrayList<Long> ids = new ArrayList<>();

						Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						String[] mProjection = {
								MediaStore.Audio.Media._ID,
								column
						};
						String mSelection = null;
						String mSelectionColumn = column;

						String mColumnPlaceholder = "";

						int n = selectedNames.size();

						for (int i = 0; i < n; ++i) {
							if (i + 1 == n)
								mColumnPlaceholder += column + "=?";
							else
								mColumnPlaceholder += column + "=? OR ";
						}

						mSelection = mColumnPlaceholder;

						String[] mSelectionArgs = new String[n];

						for (int i = 0; i < n; i++) {
							mSelectionArgs[i] = selectedNames.get(i);
						}

						Cursor cursor = PlaylistUtils.query(this, contentUri, mProjection,
								mSelection, mSelectionArgs, mSelectionColumn);

						if (cursor != null) {
							boolean hasrows = cursor.moveToFirst();
							while (hasrows) {
								ids.add((long) cursor.getInt(0));
								hasrows = cursor.moveToNext();
							}
							cursor.close();
						}

						stringIds = ids.toString();
					}

					// An empty id list prints as "[]", so nothing is launched when no songs were
					// found; otherwise an id string such as "[12, 40]" is sent.
					if (!"".equals(stringIds) && !stringIds.contains("[]")) {
						Intent i = new Intent(this, AddDialogActivity.class);
						i.setAction("action_add_multiple");
						i.putExtra("ids", stringIds);
						startActivity(i);
					}
					return true;
				}
				return super.onOptionsItemSelected(menuItem);
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The scroll position is applied again on resume, since returning from SongsListActivity
		// can leave the list scrolled elsewhere.
		if (intent.hasExtra("position")) {
			listView.setSelection(intent.getIntExtra("position", 0));
		}
	}
}
