/*
 * Lets the user check playlists and renumber each one's member play order as 0, 1, 2 and so on,
 * keeping the current order. On resume the names come from PlaylistUtils into a multiple-choice
 * list. OK starts one loader per checked playlist, keyed by its list position, that loads the
 * members sorted by PLAY_ORDER. onLoadFinished maps the loader id back to a playlist id and writes
 * the new numbers through the ContentResolver. It then clears that position in the saved checked
 * array, and once no position is still checked it dismisses the progress dialog and finishes.
 */
package com.melnolio.playlistmanager;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
* Gives the possibility to fix the play_order value on selected playlists.
*/
public class FixPlayOrderActivity extends android.support.v4.app.FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {

	private ListView playlistsList;

    private Button cancelButton, selectAllButton, okButton;
	private SharedPreferences pref;
	private ArrayList<String> playlistNames;
	/**
	 * Captured when OK is pressed; each finished loader sets its own position to false, and the
	 * activity closes only when no true entry remains.
	 */
	private SparseBooleanArray checked;

	private PlaylistUtils playlistHelper;
    private ProgressDialog progressDialog;
	private ContentResolver contentResolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fix_play_order);
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		this.playlistsList = (ListView) findViewById(R.id.playlistsToFixList);
		this.playlistHelper = new PlaylistUtils(this);
		this.progressDialog = new ProgressDialog(this);
		this.contentResolver = this.getContentResolver();

        progressDialog.setMessage(getString(R.string.message_fixing_playlists));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		this.okButton = (Button) findViewById(R.id.ok);
		this.okButton.setOnClickListener(this);

		this.cancelButton = (Button) findViewById(R.id.cancel);
		this.cancelButton.setOnClickListener(this);

		this.selectAllButton = (Button) findViewById(R.id.selectAllPlaylists);
		this.selectAllButton.setOnClickListener(this);

		// The warning shows while this preference is false, and false is also its default when the
		// key is absent.
		if(!pref.getBoolean("key_warning_fix_p_o", false)) {
			DialogHelper.showWarning(this, R.string.warning_fix_playorder);
		}
		
	}
	
	@Override
	public void onResume(){
		loadPlaylists();
		super.onResume();
	}
	
	private void startFixing(int playlistId, int position){
		Bundle args = new Bundle();
		args.putInt("playlist_id", playlistId);

		// The list position doubles as the loader id, which onLoadFinished turns back into a
		// playlist id; initLoader reuses an existing loader with the same id instead of starting a
		// fresh query.
		this.getSupportLoaderManager().initLoader(position, args, this);
	}
	
	/**
	* Loads the playlists from the helper and sets up the list view for
	* selections.
	*/

	private void loadPlaylists() {
        playlistHelper.refreshPlaylists();
        playlistNames = playlistHelper.getPlaylistNames();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_checked, playlistNames);
		playlistsList.setAdapter(adapter);
		playlistsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		playlistsList.setItemsCanFocus(false);
		playlistsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				updateSelectionState();
			}

		});
		updateSelectionState();
	}

    /**
     * Scans every position rather than taking the array's size, because the checked array can also
     * hold false entries for rows that were unchecked.
     */
    private int countCheckedItems() {
        int checkedItems = 0;
        SparseBooleanArray checkedPositions = playlistsList.getCheckedItemPositions();
        for (int i = 0; i < playlistsList.getCount(); i++) {
            if (checkedPositions.get(i)) {
                checkedItems++;
            }
        }
        return checkedItems;
    }

    private void updateSelectionState() {
        int checkedItems = countCheckedItems();
        setTitle(String.format(getString(R.string.title_dialog_fix_play_order_format),
                checkedItems) );

        // With 5 of 5 rows checked the button offers to unselect all; with 4 of 5 it offers to
        // select all.
        selectAllButton.setText(getString( (checkedItems == playlistsList.getCount()) ?
                R.string.button_unselect_all_playlists : R.string.button_select_all_playlists));
    }


    public android.support.v4.content.CursorLoader createMembersLoader(int id, Bundle params) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                params.getInt("playlist_id"));

        // Sorting by PLAY_ORDER makes the renumbering keep the existing relative order: orders 3,
        // 7, 12 become 0, 1, 2.
        return new android.support.v4.content.CursorLoader(this, uri,
                new String[]{MediaStore.Audio.Playlists.Members._ID,
                        MediaStore.Audio.Playlists.Members.PLAY_ORDER},
				null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
       return createMembersLoader(id, args);
    }


    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// When nothing is checked there is no break, so control falls through to the cancel
			// case and the activity closes.
			if(countCheckedItems() != 0){
                progressDialog.show();

                // On démarre un loader pour chaque playlist sélectionnée
                // dans playlistsList
                checked = playlistsList.getCheckedItemPositions();

                for (int i = 0; i < playlistsList.getCount(); i++) {
                    if (checked.get(i)) {
                        // Index i is used for both the names list and the ids list, so the helper
                        // must keep them in the same order.
                        startFixing(playlistHelper.getPlaylistIds().get(i), i);
                    }
                }

                break;
            }
		case R.id.cancel:
			finish();
			break;
		case R.id.selectAllPlaylists:
			// With 2 of 5 rows checked every row gets checked; with 5 of 5 every row gets
			// unchecked.
			boolean checkAll = (countCheckedItems() != playlistsList.getCount());
			for (int i = 0; i < playlistsList.getCount(); i++) {
				playlistsList.setItemChecked(i, checkAll);
			}
			updateSelectionState();
			break;
		}

	}

	private void fixMembersForPlaylist(int playlistId, Cursor membersList){

		Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

		boolean hasItem = membersList.moveToFirst();
        int i = 0;
		// Each member's new play order is its rank in the sorted cursor, written by one update
		// that matches the member's _ID.
		while(hasItem){
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
			contentResolver.update(playlistUri, contentValues,
					MediaStore.Audio.Playlists.Members._ID + "=?", new String[]{ membersList.getString(0) });

			hasItem = membersList.moveToNext();
            i = i + 1;
		}
		// The loader owns the cursor and closes it itself.
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor membersCursor) {
		int loaderId = loader.getId();
		if (membersCursor != null) {
			fixMembersForPlaylist(playlistHelper.getPlaylistIds().get( loaderId ),
                    membersCursor);
		} else {
			Log.e("FixPlayOrderActivity", "Playlist Cursor is null while fixing play order !");
		}


        // This loader's playlist is done; any position still true means another loader has not
        // finished yet.
        checked.put(loaderId, false);
        for(int i = 0 ; i < playlistsList.getCount() ; i++) {
            if(checked.get(i)) {
                return;
            }
        }
        // if we are here, then it is the very last loader. We can dismiss the dialog.
       Log.d("FixPlayOrderActivity", "No more active loader. Loader " + loaderId + " is the last loader.");
        // Reached only after every loader started from the OK button has reported back.
        progressDialog.dismiss();
        finish();
	}
	
}
