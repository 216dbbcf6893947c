/*
 * Rebuilds each live dynamic playlist in the media store from its saved rules, then schedules
 * itself to run again a day later. It returns early, without rescheduling, if read permission for
 * external storage is missing, if "key_l_u" is false, or if external storage is not mounted. For
 * each ID in "key_dynamic_playlists_ids" whose "dp_<id>_live" flag is set, it queries the matching
 * audio and finds or creates the playlist by its stored name. It then either clears and refills
 * the members or adds to them, depending on "dp_<id>_over".
 */
package com.melnolio.playlistmanager.dynamic;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.melnolio.playlistmanager.R;
import com.melnolio.playlistmanager.PlaylistUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class UpdatePlaylistsReceiver extends BroadcastReceiver {
	private final String logTag = "UpdatePlaylistsReceiver";
	
	private SharedPreferences prefs = null;

	private PlaylistUtils playlistWriter;

	/**
	 * The same action string the activity's update button sends, reused for the next alarm.
	 */
	private Intent updateIntent = new Intent(
			"com.melnolio.playlistmanager.UPDATE_ALL_DYNAMIC_PLAYLISTS");
	private ArrayList<Integer> playlistIds = new ArrayList<Integer>();
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onReceive(Context context, Intent intent) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.w(logTag, "onReceive: UPDATING PLAYLISTS");
		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (prefs.getBoolean("key_l_u", true) == false) {
			return;
		}
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Toast.makeText(context,
					context.getString(R.string.toast_no_external_storage),
					Toast.LENGTH_SHORT).show();
			return;
		}
		int [] audioIds;

		Cursor updateCursor;
		int priority;
		String playlistName;

		Log.d(logTag, "Starting to udpate playlists with priority 3");
		// Lower the priority for background
		priority = Thread.currentThread().getPriority();
		// The thread priority is lowered to 3 only for the update work and restored at the end.
		// The early returns happen before the change, so they need no restore.
		Thread.currentThread().setPriority(3);

		playlistWriter = new PlaylistUtils(context);
		playlistIds = PlaylistUtils.parseIdList(prefs.getString(
				"key_dynamic_playlists_ids", "[]"));
		if (null != playlistIds && playlistIds.size() > 0) {
			for (int i = 0; i < playlistIds.size(); i++) {
				// A little easier to read
				int id = playlistIds.get(i);

				if (prefs.getBoolean("dp_" + id + "_live", true)) {
					updateCursor = PlaylistUtils
							.queryDynamicPlaylist(context, id);
					// A query with no rows leaves the playlist untouched: it is neither cleared
					// nor created.
					if (null != updateCursor && updateCursor.moveToFirst()) {
						int length = updateCursor.getCount();
						audioIds = new int[length];
						boolean hasNext = true;
						// The loop is bounded by both the row count and moveToNext, and column 0
						// of each row is stored as an audio ID.
						for (int j = 0; j < length && hasNext; j++, hasNext = updateCursor
								.moveToNext()) {
							audioIds[j] = updateCursor.getInt(0);
						}
						playlistName = prefs.getString(
								"dp_" + id + "_name",
								context.getString(R.string.default_playlist_name) + id);
						if ("".equals(playlistName)) {
							playlistName = context
									.getString(R.string.default_playlist_name) + id;
						}
						// A negative result means no playlist has that name, so one is created.
						long playlistId = PlaylistUtils.getPlaylistId(context, playlistName);
						if(playlistId < 0) {
							playlistId = playlistWriter.getOrCreatePlaylist(playlistName);
						}
						// "_over" defaults to true, so members are deleted before the insert
						// unless the append button saved false for this playlist.
						if(prefs.getBoolean("dp_" + id + "_over", true)) {
							context.getContentResolver().delete(
									MediaStore.Audio.Playlists.Members
											.getContentUri("external", playlistId), null,
									null);
							playlistWriter.insertAudioIds(audioIds, playlistId, false);
						} else {
							playlistWriter.insertAudioIds(audioIds, playlistId, true);
						}
					}
					// The cursor is closed whether or not it had rows.
					if (null != updateCursor) updateCursor.close();
				}
			}
		}

		// Update the broadcast
		updateIntent.setClass(context, UpdatePlaylistsReceiver.class);
		Calendar cal = Calendar.getInstance();
		// Calendar.DATE plus one sets the next run for the same clock time the following day. RTC
		// alarms do not wake the device, and the same PendingIntent (request code 0, action and
		// class) makes set replace any earlier alarm.
		cal.add(Calendar.DATE, 1);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), PendingIntent
				.getBroadcast(context, 0, updateIntent, 0));

		Thread.currentThread().setPriority(priority);
		Log.d(logTag, "Done updating live playlists, resetting thread priority");
	}
}
