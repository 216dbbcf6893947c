/*
 * Checks that the settings screen stores each checkbox and the recent-size spinner in the default
 * shared preferences at once, and shows them again when rebuilt. It also checks that unticking the
 * general notification stops the notification service. The shortcut tests run the handler with a
 * playlist name; it adds the last played song or reports by toast why it can't.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndShortcutTest extends PhoneTest {

	/**
	 * SWITCHES and KEYS are parallel arrays: index i pairs a checkbox with its preference key, so
	 * both need the same order and length.
	 */
	private static final int[] SWITCHES = { R.id.checkbox_general_notification,
			R.id.checkbox_remember_selection_from_notif, R.id.checkbox_cancelable_notif,
			R.id.checkbox_never_add_duplicates, R.id.checkbox_live_updating,
			R.id.checkbox_extended_players_compatibility };
	private static final String[] KEYS = { "key_general_notif", "key_remember_select_in_notif",
			"key_cancelable_notif", "key_never_add_dupli", "key_l_u", "key_extended_p_comp" };

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void eachSettingIsStoredAtOnceAndShownAgain() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Defaults follow the same index order: only the general notification (0) and key_l_u (4)
		// start checked.
		boolean[] defaults = { true, false, false, false, true, false };
		for (int i = 0; i < SWITCHES.length; i++) {
			CheckBox box = (CheckBox) settings.findViewById(SWITCHES[i]);
			// The key is the assertion message, so a failure names the setting.
			assertEquals(KEYS[i], defaults[i], box.isChecked());
			box.performClick();
			// Reading with the default as fallback means only a stored, flipped value passes.
			assertEquals(KEYS[i], !defaults[i], prefs().getBoolean(KEYS[i], defaults[i]));
		}
		// The last click, turning on extended compatibility, leaves a warning dialog showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the extended compatibility warning
		Spinner size = (Spinner) settings.findViewById(R.id.maxRecentlySaved);
		assertEquals(6, size.getSelectedItemPosition());
		size.setSelection(3);
		// The spinner reports its selection through the main looper, so the test idles before
		// reading the preference.
		shadowOf(Looper.getMainLooper()).idle();
		// Here the stored count equals the chosen position: selecting position 3 stores 3.
		assertEquals(3, prefs().getInt("key_recently_played_songs_count", 6));

		// A fresh activity must show every stored value, not the defaults.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int i = 0; i < SWITCHES.length; i++) {
			assertEquals(KEYS[i], !defaults[i], ((CheckBox) settings.findViewById(SWITCHES[i])).isChecked());
		}
		assertEquals(3, ((Spinner) settings.findViewById(R.id.maxRecentlySaved)).getSelectedItemPosition());
	}

	@Test
	public void turningTheNotificationOffStopsTheService() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.checkbox_general_notification).performClick();
		// Unticking the general notification starts the service. Running that start command makes
		// the service stop itself.
		Intent intent = shadowOf(app).getNextStartedService();
		PMNotificationService service = Robolectric.buildService(PMNotificationService.class, intent)
				.create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/**
	 * A null playlist leaves out the name extra. The handler closes during onCreate, and its
	 * result is the latest toast.
	 */
	private String shortcut(String playlist) {
		Intent intent = new Intent(app, ShortCutHandler.class);
		if (playlist != null) {
			intent.putExtra("playlist_name", playlist);
		}
		ShortCutHandler handler = Robolectric.buildActivity(ShortCutHandler.class, intent).create().get();
		assertTrue(handler.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theShortcutAddsTheLastPlayedSong() {
		// Before any last-played id is stored, the handler reports that no music was found.
		assertEquals(app.getString(R.string.toast_music_not_found), shortcut("Road Trip"));
		prefs().edit().putInt("key_last_played_id", id("Lantern")).commit();
		// With Lantern as the last-played song, the shortcut appends it to the end of Road Trip.
		assertEquals(app.getString(R.string.toast_added_to_playlist_name, "Lantern", "Road Trip"), shortcut("Road Trip"));
		assertEquals(Arrays.asList("Night Drive", "Blue Morning", "Engine Heart", "Rain Song", "Lantern"),
				titlesOf("Road Trip"));
		assertEquals(app.getString(R.string.toast_playlist_not_found), shortcut("Nowhere"));
		// An unknown name and a missing extra both give the same playlist-not-found toast.
		assertEquals(app.getString(R.string.toast_playlist_not_found), shortcut(null));
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		assertEquals(app.getString(R.string.toast_permission_external_storage_refused), shortcut("Road Trip"));
		// With storage permission denied, nothing is added, so Road Trip keeps its five songs.
		assertEquals(5, titlesOf("Road Trip").size());
	}
}
