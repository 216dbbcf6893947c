/*
 * Lets the user tick playlists and then removes repeated tracks from each ticked playlist, one at
 * a time. Pressing OK starts a CursorLoader for the first ticked position. When its cursor
 * arrives, DedupLoaderCallbacks clears that position and runs RemoveDuplicatesTask. The task's
 * onPostExecute either reloads the same playlist (result -1) or starts the next ticked position;
 * after the last one it shows the total and finishes. checkedPositions holds the positions still
 * to process, and each loader's id is its list position.
 */
package com.melnolio.playlistmanager;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class RemoveDuplicatesActivity extends android.support.v4.app.FragmentActivity implements View.OnClickListener {
    private PlaylistUtils playlistHelper;
    private ContentResolver contentResolver;
    private LoaderManager loaderManager;
    private ListView playlistList;
    /**
     * Held in the same order as playlistHelper.getPlaylistIds(); a ListView position is used as
     * the index into both lists.
     */
    private ArrayList<String> playlistNames;
    private ProgressDialog progressDialog;
    /**
     * Positions still waiting to be processed. They are taken from the list on OK, cleared when a
     * playlist's cursor is handed to a task, and set again when that playlist must be scanned
     * again.
     */
    private SparseBooleanArray checkedPositions;
    private Button selectAllButton;
    /**
     * Shown in the final toast once every ticked playlist is done.
     */
    private int removedCount = 0;

    /**
     * The loader id is the list position, so onLoadFinished can map a cursor back to its playlist.
     * initLoader reuses a loader that already has this id. Progress is the max minus the positions
     * countChecked still finds ticked: with 3 ticked at the start and 2 still ticked, the bar
     * shows 1.
     */
    private void startLoader(int playlistId, int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("playlist_id", playlistId);
        progressDialog.setMessage(playlistNames.get(id));
        progressDialog.setProgress(progressDialog.getMax() - countChecked());
        loaderManager.initLoader(id, bundle, new DedupLoaderCallbacks());
    }

    private void refreshPlaylists() {
        // Runs on every resume and rebuilds the adapter from the current playlist names.
        playlistHelper.refreshPlaylists();
        playlistNames = playlistHelper.getPlaylistNames();
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_checked, playlistNames);
        playlistList.setAdapter(modeAdapter);
        playlistList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        playlistList.setItemsCanFocus(false);
        playlistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateTitleAndButton();
            }
        });
        updateTitleAndButton();
    }

    /**
     * The title shows the ticked count. The button offers "unselect" only when every row is
     * ticked, so an empty list (0 of 0) also shows "unselect".
     */
    private void updateTitleAndButton() {
        int count = countChecked();
        setTitle(String.format(getString(R.string.title_dialog_remove_duplicates_format), count));
        selectAllButton.setText(getString(
                count == playlistList.getCount() ?
                        R.string.button_unselect_all_playlists : R.string.button_select_all_playlists));
    }

    private int countChecked() {
        // Reads the ListView's checked-position array and looks only at indexes below the list's
        // current count.
        SparseBooleanArray checkedPositions = playlistList.getCheckedItemPositions();
        int sum = 0;
        for (int i = 0; i < playlistList.getCount(); ++i) {
            if (checkedPositions.get(i)) {
                ++sum;
            }
        }
        return sum;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.cancel:
                finish();
                return;
            case R.id.ok:
                int checked = countChecked();
                // With nothing ticked there is no work, so the screen just closes.
                if(checked == 0) {
                    finish();
                    return;
                }
                checkedPositions = playlistList.getCheckedItemPositions();
                // Only the first ticked position is started here; setting i to the count ends the
                // loop. onPostExecute chains the rest.
                for (int i = 0; i < playlistList.getCount(); ++i) {
                    if (checkedPositions.get(i)) {
                        // Max is the number of ticked playlists, which is the denominator of the
                        // progress bar.
                        progressDialog.setMax(checked);
                        startLoader(playlistHelper.getPlaylistIds().get(i), i);
                        progressDialog.show();
                        i = playlistList.getCount();
                    }
                }
                return;
            case R.id.selectAllPlaylists:
                // Ticks every row unless all are already ticked, in which case it unticks them
                // all.
                boolean newCheckState = (countChecked() != playlistList.getCount());
                for (int i = 0; i < playlistList.getCount(); ++i) {
                    playlistList.setItemChecked(i, newCheckState);
                }
                updateTitleAndButton();
                return;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_duplicates);
        playlistList = (ListView) findViewById(R.id.playlistsToUnduplicateList);
        playlistHelper = new PlaylistUtils(this);
        progressDialog = new ProgressDialog(this);
        contentResolver = getContentResolver();
        loaderManager = getLoaderManager();
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.selectAllPlaylists);
        selectAllButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // refreshPlaylists runs before super.onResume, so the list is rebuilt on every return to
        // this screen.
        refreshPlaylists();
        super.onResume();
    }

    /**
     * Deletes every row after the first for each audio id, and returns -1 if the cursor was closed
     * before or while it ran. removedCount accumulates across playlists.
     */
    private class RemoveDuplicatesTask extends AsyncTask<Void, Integer, Integer> {
        private int playlistIndex;
        private Cursor cursor;

        public RemoveDuplicatesTask(int id, Cursor cursor) {
            playlistIndex = id;
            this.cursor = cursor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // A result of -1 makes onPostExecute mark this playlist pending again and reload it.
            if (cursor == null || cursor.isClosed()) {
                Log.d("RemoveDuplicatesActi", "Cursor already closed : " + playlistIndex + " = " + playlistNames.get(playlistIndex));
                return -1;
            }
            int audioIdIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            int memberIdIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistHelper.getPlaylistIds().get(playlistIndex));
            // The count is taken once; the loop also stops early if the cursor is closed.
            int itemCount = cursor.getCount();
            // Audio ids already seen in this playlist. contains is a linear scan, so a scan grows
            // with the square of the row count.
            ArrayList<Integer> foundIds = new ArrayList<>();
            cursor.moveToFirst();
            try {
                for(int i = 0; !cursor.isClosed() && i < itemCount; ++i) {
                    // Example: audio ids 5, 7, 5, 5 in that row order keep rows 1 and 2 and delete
                    // rows 3 and 4, adding 2 to removedCount. Which copy survives depends on the
                    // row order the loader returned.
                    int currentId = cursor.getInt(audioIdIndex);
                    if (foundIds.contains(currentId)) {
                        PlaylistUtils.deleteById(contentResolver, cursor.getInt(memberIdIndex), uri);
                        ++removedCount;
                    } else {
                        foundIds.add(currentId);
                    }
                    // The loader may close the cursor while this loop is running; -1 then has the
                    // playlist loaded and scanned again.
                    if(cursor.isClosed()) {
                        Log.w("RemoveDuplicatesActi", "CURSOR CLOSED !!! Calling removeDup again to finish work!");
                        return -1;
                    }
                    cursor.moveToNext();
                }
            } catch (IllegalStateException | StaleDataException e) {
                // The loader closed the cursor between the check above and a read.
                return -1;
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer returnValue) {
            super.onPostExecute(returnValue);
            // Marking the position pending again lets onLoadFinished accept the next cursor
            // delivered for it; the loader for that id is then requested again.
            if (returnValue < 0) {
                Log.d("RemoveDuplicatesActi", "reloop");
                checkedPositions.put(playlistIndex, true);
                startLoader(playlistHelper.getPlaylistIds().get(playlistIndex), playlistIndex);
                cancel(true);
                return;
            }
            // This playlist is finished, so its loader is dropped and can deliver no more cursors.
            loaderManager.destroyLoader(playlistIndex);
            // The search starts at the current position, which onLoadFinished already cleared, so
            // the next ticked position after it is chosen; playlists are handled in ascending
            // order.
            for (int i = playlistIndex; i < playlistList.getCount(); ++i) {
                if (checkedPositions.get(i)) {
                    startLoader(playlistHelper.getPlaylistIds().get(i), i);
                    return;
                }
            }
            // No ticked position remains, so the run is over.
            progressDialog.dismiss();
            Toast.makeText(RemoveDuplicatesActivity.this, String.format(getString(R.string.toast_removed_duplicates), removedCount), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each startLoader call passes a new instance; the instance keeps the task it started last.
     */
    private class DedupLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private RemoveDuplicatesTask dedupTask;

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // The playlist id comes from the bundle built in startLoader.
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", args.getInt("playlist_id"));
            String[] columns = {
                    MediaStore.Audio.Playlists.Members._ID,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID
            };

            // With no selection and no sort order, the provider decides the row order, which in
            // turn decides which duplicate is kept.
            return new CursorLoader(RemoveDuplicatesActivity.this,
                    uri,
                    columns,
                    null,
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor;
            int id = loader.getId();
            // Ignores cursors for positions that are not pending, such as a reload delivered after
            // this playlist's task already took a cursor.
            if(!checkedPositions.get(id)) {
                return;
            }
            if((cursor = (Cursor)data) != null) {
                // The position is cleared before the task runs, so a further delivery from the
                // same loader does not start a second task for this playlist.
                checkedPositions.put(id, false);
                dedupTask = new RemoveDuplicatesTask(id, cursor);
                dedupTask.execute();
            } else {
                Log.e("RemoveDuplicatesActi", "Playlist Cursor is null !");
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }
}
