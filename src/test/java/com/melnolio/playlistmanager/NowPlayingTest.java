/*
 * Sends music players' broadcasts through the receiver PMApplication registered and checks what
 * they leave behind. That means the last played id, the recently played list in preferences, and
 * the quick-add notification that PMNotificationService shows under foreground id 112. The tests
 * cover which extras count as playing, songs missing from the library, the recent list's size and
 * cancelable settings, and a denied storage permission. Each broadcast clears started services
 * first, so runService sees only the service that broadcast caused.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NowPlayingTest extends PhoneTest {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** A player's broadcast, as the receiver that PMApplication registered gets it. */
	private void play(String action, Object... extras) {
		shadowOf(app).clearStartedServices();
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean) {
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before play returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service the receiver started, as the system would; null when none was started. */
	private PMNotificationService runService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Robolectric also hands the broadcast to the manifest's receiver, which a phone doesn't from API 26 on
		shadowOf(app).clearStartedServices();
		if (intent == null) {
			return null;
		}
		// Creates the service and delivers one start command with flags 0 and start id 1.
		return Robolectric.buildService(PMNotificationService.class, intent).create().startCommand(0, 1).get();
	}

	private Notification quickAdd(PMNotificationService service) {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Only a foreground notification with id 112 counts as quick add; anything else gives
		// null.
		return shadowOf(service).getLastForegroundNotificationId() == 112 ? notification : null;
	}

	private List<Integer> recentlyPlayed() {
		// Stored as a list string such as "[12, 15]", newest first, as the Paper Boats check
		// shows.
		return PlaylistUtils.parseIdList(prefs().getString("key_recently_played_songs", null));
	}

	@Test
	public void aPlayingSongIsRecordedAndOffersQuickAdd() {
		Intent open = new Intent(app, SongsListActivity.class).putExtra("recently_played", true);
		SongsListActivity recent = Robolectric.buildActivity(SongsListActivity.class, open).setup().get();
		ListView recentList = (ListView) recent.findViewById(R.id.songsList);

		// This player uses the "track" and "playing" extras; the recent list already on screen
		// must show the recorded song.
		play("com.android.music.metachanged", "artist", "Mara Quinn", "track", "Lantern", "playing", true);
		assertEquals(id("Lantern"), prefs().getInt("key_last_played_id", -1));
		assertEquals(Arrays.asList(id("Lantern")), recentlyPlayed());
		assertEquals(1, recentList.getCount());

		Notification notification = quickAdd(runService());
		assertEquals("Mara Quinn - Lantern", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("action_add_single_from_notif", tap.getAction());
		assertEquals(AddDialogActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(id("Lantern"), tap.getIntExtra("id", -1));

		// The same song again isn't recorded twice; the list keeps the setting x 10 songs
		play("com.android.music.playstatechanged", "artist", "Mara Quinn", "title", "Lantern", "isplaying", true);
		assertEquals(1, recentlyPlayed().size());
		List<Integer> full = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
		prefs().edit().putInt("key_recently_played_songs_count", 1)
				.putString("key_recently_played_songs", full.toString())
				.putBoolean("key_cancelable_notif", true).commit();
		// This broadcast carries no play state. The new id goes first and the oldest drops off, so
		// 10 ids remain: Paper Boats, then 1 to 9.
		play("fm.last.android.metachanged", "artist", "The Larks", "track", "Paper Boats");
		full.add(0, id("Paper Boats"));
		assertEquals(full.subList(0, 10), recentlyPlayed());
		notification = quickAdd(runService());
		assertEquals("The Larks - Paper Boats", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With key_cancelable_notif on, the notification is not an ongoing event.
		assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void onlyAPlayingSongOfTheLibraryGetsQuickAdd() {
		// Each case is the expected quick-add result, the action, then extra pairs. A false state,
		// playbackcomplete, a player that sends no state and a title missing from the library get
		// none; "playstate" or "state" set to true gets quick add.
		Object[][] cases = {
				{ false, "com.android.music.playstatechanged", "artist", "Mara Quinn", "track", "Lantern", "state", false },
				{ false, "com.android.music.playbackcomplete", "artist", "Mara Quinn", "title", "Lantern" },
				{ false, "com.htc.music.metachanged", "artist", "Mara Quinn", "title", "Lantern" },
				{ false, "com.android.music.metachanged", "artist", "Mara Quinn", "track", "Unheard", "playing", true },
				{ true, "com.miui.player.metachanged", "artist", "Mara Quinn", "track", "Lantern", "playstate", true },
				{ true, "com.android.music.metachanged", "artist", "Mara Quinn", "track", "Rain Song", "state", true } };
		for (Object[] c : cases) {
			play((String) c[1], Arrays.copyOfRange(c, 2, c.length));
			PMNotificationService service = runService();
			assertEquals(c[1] + " " + c[5], c[0], quickAdd(service) != null);
		}
		// The list ends as Rain Song then Lantern, newest first, and Unheard is not in it.
		assertEquals(Arrays.asList(id("Rain Song"), id("Lantern")), recentlyPlayed());

		// Players that don't tell their state count as playing with the extended compatibility
		prefs().edit().putBoolean("key_extended_p_comp", true).commit();
		play("com.htc.music.metachanged", "artist", "The Larks", "title", "Paper Boats");
		assertTrue(quickAdd(runService()) != null);

		// With reading denied no service starts and the last played id stays Paper Boats.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		play("com.android.music.metachanged", "artist", "Mara Quinn", "track", "Slow Tide", "playing", true);
		assertNull(runService());
		assertEquals(id("Paper Boats"), prefs().getInt("key_last_played_id", -1));
	}
}
