/*
 * Adds the most recently played song to the playlist named in the launching intent, then finishes
 * without showing a layout. It stops with a toast at the first failed check: storage permission,
 * mounted storage, a known playlist name, and a last-played id that the media store still holds.
 * On success it adds that id through PlaylistUtils and shows a toast with the song title and the
 * playlist name.
 */
package com.melnolio.playlistmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class ShortCutHandler extends Activity {

	private PlaylistUtils playlists;
	private SharedPreferences preferences;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED){

			Toast.makeText(this, R.string.toast_permission_external_storage_refused, 
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		String store = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(store) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(store)) {
			Toast.makeText(this,  getString(R.string.toast_no_external_storage), Toast.LENGTH_SHORT).show();
			super.finish();
			return;
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		playlists = new PlaylistUtils(this);
		Intent launchIntent = getIntent();
		String playlistName = "";
		int playlistId = -1;
		
		if(launchIntent.hasExtra("playlist_name")){
			playlistName = launchIntent.getStringExtra("playlist_name");
			// A negative id means no playlist has that name; the check below rejects it together
			// with a missing extra.
			playlistId = PlaylistUtils.getPlaylistId(this, playlistName);
		}
		
		if(!launchIntent.hasExtra("playlist_name") || playlistId < 0){
			Toast.makeText(this, 
					getString(R.string.toast_playlist_not_found), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// With -1 the query below still runs and matches no row; the check after it rejects that
		// case before the cursor is read.
		int lastPlayedId = preferences.getInt("key_last_played_id", -1);
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION},
				MediaStore.Audio.Media._ID + "=" + lastPlayedId, null, null);
		
		if(lastPlayedId < 0 || c == null || !c.moveToFirst()){
			Toast.makeText(this, 
					getString(R.string.toast_music_not_found), Toast.LENGTH_SHORT).show();
			if(c != null) c.close();
			finish();
			return;
			
		}

		playlists.addAudioIds(new int[]{ lastPlayedId }, playlistId);
		
		Toast.makeText(this, 
				getString(R.string.toast_added_to_playlist_name, c.getString(1), playlistName), Toast.LENGTH_SHORT).show();
		
		c.close();
		finish();
	}
}
