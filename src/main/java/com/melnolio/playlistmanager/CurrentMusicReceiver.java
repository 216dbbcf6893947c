/*
 * Receives music-player broadcasts and turns the current track into a tracked "last played" song
 * plus a notification request. It needs read-storage permission, takes artist and title from the
 * extras, and works out whether playback is active. It then looks up the song's id in MediaStore
 * by exact artist and title, saves that id, puts it at the head of a trimmed recently-played list
 * and broadcasts a refresh. Finally it asks PMNotificationService to add a notification; when the
 * track is not playing or cannot be found, it asks the service to remove notifications instead.
 */
package com.melnolio.playlistmanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class CurrentMusicReceiver extends BroadcastReceiver {

	private SharedPreferences preferences = null;

	/**
	 * Sends the REMOVE_NOTIFICATIONS action to PMNotificationService; from Android O the platform
	 * requires startForegroundService to start a service from a receiver while the app may be in
	 * the background.
	 */
	void removeNotifications(Context context) {
		final Intent serviceIntent = new Intent(context, PMNotificationService.class);
		serviceIntent.setAction("com.melnolio.playlistmanager.REMOVE_NOTIFICATIONS");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String TAG = "CurrentMusicReceiver";
		Log.d(TAG, "onReceive()");

		// The MediaStore lookup further down reads audio rows, so the receiver exits before
		// touching preferences when this permission is missing.
		boolean permissionReadStorage = android.support.v4.content.ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!permissionReadStorage) {
			Log.w(TAG, "onReceive: Permission to read storage not granted. Aborting.");
			return;
		}

		if (intent == null) {
			return;
		}
		final String intentAction = intent.getAction();
		if (intentAction == null) {
			return;
		}
		// Winamp play-state broadcasts clear notifications first and then still go through the
		// normal handling below.
		if (intentAction.equals("com.nullsoft.winamp.playstatechanged")) {
			removeNotifications(context);
		}
		if (!"".equals(intentAction) && intent.getExtras() != null) {

			Log.d(TAG, intentAction + " : \n" + intent.getExtras().toString());

			preferences = PreferenceManager.getDefaultSharedPreferences(context);

			// These defaults act as absence markers, so a broadcast lacking either the artist or
			// the title/track extra is dropped below.
			String artist = "no artist";
			String track = "no track";

			if (intent.hasExtra("artist")) {
				artist = intent.getStringExtra("artist");
			}

			if (intent.hasExtra("title")) {
				track = intent.getStringExtra("title");
			}

			// When both "title" and "track" are present, "track" wins because it is read last.
			if (intent.hasExtra("track")) {
				track = intent.getStringExtra("track");
			}

			if (artist == null || track == null) {
				Log.d(TAG, "onReceive: artist or track is null");
				return;
			} else if (artist.equals("no artist") || track.equals("no track")) {
				Log.d(TAG, "onReceive: artist or track is absent");
				return;
			}

			// Stays 0 when no extra or action gives a hint; becomes 2 for "playbackcomplete"
			// actions. The later extras override earlier ones, so "isplaying" beats "playing", and
			// a Last.fm metachanged broadcast forces 1 regardless.
			int playstate = 0;

			if (intentAction.contains("playbackcomplete"))
				playstate = 2;

			if (intent.hasExtra("playing"))
				playstate = DialogHelper.playStateOf(intent.getBooleanExtra("playing", false));

			if (intent.hasExtra("state"))
				playstate = DialogHelper.playStateOf(intent.getBooleanExtra("state", false));

			if (intent.hasExtra("playstate"))
				playstate = DialogHelper.playStateOf(intent.getBooleanExtra("playstate", false));

			if (intent.hasExtra("isplaying"))
				playstate = DialogHelper.playStateOf(intent.getBooleanExtra("isplaying", false));

			if (intentAction.equals("fm.last.android.metachanged"))
				playstate = 1;

			// An unknown state (0) counts as playing only when the key_extended_p_comp preference
			// is enabled, so a player that sends no playing flag is accepted only with that option
			// on.
			boolean isPlaying = (playstate == 1
					|| (playstate == 0 && preferences
					.getBoolean("key_extended_p_comp", false)));

			if (!isPlaying) {
				Log.d(TAG, "onReceive: considering that the music isn't playing. Aborting.");
				removeNotifications(context);
				return;
			}

			int lastPlayedID = -1;

			String[] projection = new String[]{MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA};

			String[] parameters = new String[]{artist, track};

			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection,
					MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.ARTIST + " =? AND " + MediaStore.Audio.Media.TITLE + " =?",
					parameters, null);

			if (cursor == null) {
				Log.w(TAG, "onReceive: Cursor is null");
				removeNotifications(context);
				return;
			}

			// Several rows can share the same artist and title, and the last one in provider order
			// is used. The count check is needed because moveToLast fails on an empty cursor and
			// getInt would then throw.
			cursor.moveToLast();

			if (cursor.getCount() != 0) {
				lastPlayedID = cursor.getInt(0);
			}
			cursor.close();

			if (lastPlayedID < 0) {
				Log.d(TAG, "onReceive: Coulnd't find music in database.");
				removeNotifications(context);
				return;
			}

			//Saving last played song to preferences
			preferences.edit().putInt("key_last_played_id", lastPlayedID).apply();

			//Recently played songs
			ArrayList<Integer> rps = PlaylistUtils.parseIdList(preferences.getString("key_recently_played_songs", null));

			// Skipping the insert when the song is already at the head stops repeated broadcasts
			// for one track from adding duplicates.
			if (rps.isEmpty() || rps.get(0) != lastPlayedID) {
				rps.add(0, lastPlayedID);

				// The limit is the stored count times ten, with a default of 6 giving 60. For
				// example, 61 entries after the insert cause index 60 to be removed.
				int offset = preferences.getInt("key_recently_played_songs_count", 6) * 10;
				for (int i = rps.size() - 1; i >= offset; i--) {
					rps.remove(i);
				}

				//New item added. Updating recently played songs
				preferences.edit().putString("key_recently_played_songs", rps.toString()).apply();

				//Notifying activities
				Intent rpsIntent = new Intent("com.melnolio.playlistmanager.RecentlyPlayedActivity.REFRESH");
				rpsIntent.setAction("com.melnolio.playlistmanager.RecentlyPlayedActivity.REFRESH");
				rpsIntent.putExtra("id", lastPlayedID);
				context.sendBroadcast(rpsIntent);
			}

			// The title is passed under MediaStore's TRACK column name as the extra key, along
			// with the artist and the resolved song id.
			final Intent serviceIntent = new Intent(context, PMNotificationService.class);
			serviceIntent.setAction("com.melnolio.playlistmanager.ADD_NOTIFICATION");
			serviceIntent.putExtra(MediaStore.Audio.Media.ARTIST, artist);
			serviceIntent.putExtra(MediaStore.Audio.Media.TRACK, track);
			serviceIntent.putExtra("id", lastPlayedID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(serviceIntent);
			} else {
				context.startService(serviceIntent);
			}
		}
	}
}
