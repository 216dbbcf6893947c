/*
 * Shows the tracks of one playlist, chosen by the playlist_id extra, as a checkable list. It
 * deletes the ticked tracks from the playlist, or deletes the whole playlist when every row is
 * ticked. A support CursorLoader with id 0 reads the members in play order, filtered by the search
 * text. The first load fills items; later loads only flag rows the cursor no longer returns as
 * missing, so rows are never added back. Long-pressing two rows ticks the range between them, a
 * menu toggle makes the next tap play a track, and finishing always returns to
 * SelectOneListActivity.
 */
package com.melnolio.playlistmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class RemoveFromPlaylistActivity extends android.support.v4.app.FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    private CheckableItemAdapter adapter;
    private ListView listView;
    /**
     * The adapter's backing list. It is filled once from the first load and afterwards only
     * shrinks, through removeSelected.
     */
    private List<ListItem> items;
    private Uri playlistUri;
    private int playlistId;
    private String playlistName;
    private Toast toast;
    private ContentResolver contentResolver;

    private int min(int a, int b) { return a < b ? a : b; }
    private int max(int a, int b) { return a > b ? a : b; }

    /**
     * Position of the first long-press of a range selection, or -1 when none is waiting.
     */
    private int pendingPosition = -1;

    /**
     * Records whether initLoader has already created loader 0 itself; this decides between
     * initLoader and restartLoader.
     */
    private boolean loaderStarted = false;

    /**
     * createCursorLoader reads the search filter and sort order each time a loader is created.
     */
    private String selection = null;
    private String[] selectionArgs = null;
    private String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;

    /**
     * When true, the next tap plays the track instead of ticking it, and the mode then turns
     * itself off.
     */
    private boolean previewMode = false;

    private void initLoader() {
        // A loader that is still running is destroyed and created again with the current filter.
        // Otherwise the first call uses initLoader and later calls use restartLoader, because
        // initLoader on an existing id keeps the old query and would ignore a new search.
        if (getSupportLoaderManager().hasRunningLoaders()) {
            getSupportLoaderManager().destroyLoader(0);
            loaderStarted = false;
        }
        if (!loaderStarted) {
            loaderStarted = true;
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if(actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        return createCursorLoader(id, args);
    }

    public void playTrack(long id) {
        // Opens the track through its AUDIO_ID under external media, in any app that handles
        // viewing that URI; if no app resolves the intent, nothing happens.
        Uri contentUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(contentUri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) { }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Cursor data) {
        if(data == null || data.isClosed()) {
            return;
        }
        // First load: one unticked item per row, built from the _ID, title, artist and AUDIO_ID
        // columns.
        if(items.isEmpty()) {
            for(boolean next = data.moveToFirst(); next; next = data.moveToNext()) {
                items.add(new ListItem(false, data.getString(1), data.getString(2), data.getLong(0), data.getLong(4)));
            }
        } else {
            // Later loads walk the cursor and items together, both in play order, and mark every
            // item skipped before the next matching _ID as missing. Example: items with ids 1, 2,
            // 3, 4 and a cursor returning 2 and 4 leave 1 and 3 missing and 2 and 4 shown.
            boolean next = data.moveToFirst();
            int i = 0;
            for(; next; next = data.moveToNext()) {
                long newId = data.getLong(0);
                while (i < items.size() && items.get(i).id != newId) {
                    items.get(i++).missing = true;
                }
                if(i < items.size()) {
                    items.get(i).missing = false;
                }
                ++i;
            }
            // Items after the last cursor row are missing too.
            for(; i < items.size(); ++i) {
                items.get(i).missing = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public android.support.v4.content.CursorLoader createCursorLoader(int id, Bundle args) {
        // Column order matters: onLoadFinished reads _ID at index 0, TITLE at 1, ARTIST at 2 and
        // AUDIO_ID at 4.
        return new android.support.v4.content.CursorLoader(this, playlistUri,
                new String[]{
                        MediaStore.Audio.Playlists.Members._ID,
                        MediaStore.Audio.Playlists.Members.TITLE,
                        MediaStore.Audio.Playlists.Members.ARTIST,
                        MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                        MediaStore.Audio.Playlists.Members.AUDIO_ID
                }, selection, selectionArgs, sortOrder);
    }

    @Override
    public void finish() {
        // Every exit, including the home button and deleting the whole playlist, first reopens
        // SelectOneListActivity with action_start_removing, clearing the activities above it, and
        // then closes this one.
        Intent intent = new Intent(this, SelectOneListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("action_start_removing");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        super.finish();
    }

    /**
     * Rows are deleted one at a time by member _ID and leave items. The next load marks the rows
     * that the search hides as missing, as it does for any search.
     */
    protected void removeSelected() {
        ListItem item;
        // After each removal i is decremented, so the row that moves into the same index is
        // checked too.
        for(int i = 0; i < adapter.getCount(); ++i) {
            if((item = adapter.getItem(i)).checked) {
                contentResolver.delete(playlistUri,
                        MediaStore.Audio.Playlists.Members._ID + " = " + item.id,
                        null);
                items.remove(i--);
            }
        }
        // The reload lets onLoadFinished compare the remaining items with the playlist as it is
        // now.
        initLoader();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_from_playlist);
        setupActionBar();
        // The result is set before anything else, so the caller receives RESULT_OK with this
        // action however the screen closes.
        setResult(RESULT_OK, new Intent("action_start_removing"));
        listView = (ListView) findViewById(R.id.removeFromPlaylistList);
        Intent intent = getIntent();
        // Falls back to the app name when there is no playlist_name extra; without a playlist_id
        // extra, playlistId stays 0.
        playlistName = getString(R.string.app_name);
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        contentResolver = getContentResolver();
        if(intent.hasExtra("playlist_id")) {
            playlistId = intent.getIntExtra("playlist_id", 0);
        }
        if(intent.hasExtra("playlist_name")) {
            playlistName = intent.getStringExtra("playlist_name");
            setTitle(playlistName);
        }
        playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        items = new ArrayList<>();
        adapter = new CheckableItemAdapter(this, items);
        listView.setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                // The first long-press only records the position. The second ticks every row
                // between the two positions, inclusive and in either order: long-pressing row 5
                // and then row 2 ticks rows 2 to 5.
                if (pendingPosition < 0) {
                    pendingPosition = position;
                    Toast.makeText(RemoveFromPlaylistActivity.this, getString(R.string.toast_long_click_again),
                            Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = min(position, pendingPosition); i <= max(position, pendingPosition); ++i)
                        adapter.items.get(i).checked = true;
                    adapter.notifyDataSetChanged();
                    pendingPosition = -1;
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Preview mode lasts for one tap.
                if(previewMode) {
                    previewMode = false;
                    playTrack(items.get(position).audioId);
                } else {
                    // The row's ListItem is read from the checkbox's tag, so the tick is stored in
                    // the item and not only in the view.
                    CheckBox cbx = (CheckBox) v.findViewById(R.id.item_checkbox);
                    cbx.setChecked(!cbx.isChecked());
                    ((ListItem) cbx.getTag()).checked = cbx.isChecked();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.remove_from_playlist, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_play_preview:
                // XOR with true flips the mode.
                previewMode ^= true;
                if(previewMode) {
                    Toast.makeText(RemoveFromPlaylistActivity.this, R.string.toast_launch_music_player,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_remove_from_playlist:
                // When every row is ticked, the playlist is deleted by name instead of row by row;
                // an empty list also counts as all ticked (0 of 0).
                if(adapter.countChecked() == adapter.getCount()) {
                    PlaylistUtils.deletePlaylist(this, playlistName);
                    finish();
                } else {
                    removeSelected();
                }
                return true;
            case R.id.action_select_all:
                // Ticks every row unless all are already ticked, in which case it unticks them
                // all.
                boolean newState = adapter.countChecked() != adapter.getCount();
                for(int i = 0; i < adapter.getCount(); ++i) {
                    adapter.items.get(i).checked = newState;
                }
                adapter.notifyDataSetChanged();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text drops the filter. Otherwise the text matches anywhere in the artist, album or
        // title: for "abc", each of the three ? receives "%abc%". The text is bound as an argument
        // rather than written into the SQL, but any % or _ the user types still acts as a LIKE
        // wildcard.
        if(newText == null || newText.length() == 0) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = MediaStore.Audio.Playlists.Members.ARTIST + " LIKE ? "
                    + "OR " + MediaStore.Audio.Playlists.Members.ALBUM + " LIKE ? "
                    + "OR " + MediaStore.Audio.Playlists.Members.TITLE + " LIKE ?";
            selectionArgs = new String[] {
                    "%" + newText + "%",
                    "%" + newText + "%",
                    "%" + newText + "%"
            };
        }
        // Each change of text reloads loader 0 with the new filter.
        initLoader();
        // Returning false leaves the SearchView to carry out its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list matches the playlist's current members.
        initLoader();
    }
}
