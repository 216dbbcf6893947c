/*
 * Drives the dashboard's share and delete-files actions through their chains of dialogs. share()
 * taps Share, picks the first playlist and a text pattern, and returns the message of the preview
 * dialog. The share tests then compare, copy or send that text. The delete test removes one song
 * file beforehand, so deleting the playlist's files partly fails.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareAndDeleteTest extends PhoneTest {

	private MainActivity dashboard() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void choose(int item) {
		// Each call acts on whichever alert dialog is newest at that moment, so the order of calls
		// follows the dialog chain.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private String share(MainActivity activity, int pattern) {
		activity.findViewById(R.id.dashboard_share).performClick();
		choose(0);
		choose(pattern);
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		return message.getText().toString();
	}

	@Test
	public void sharesAPlaylistInEachPattern() {
		MainActivity activity = dashboard();
		// The four base patterns are title, artist - title, artist - album - title, and file name.
		String[] expected = {
				"Night Drive\nBlue Morning\nEngine Heart\nRain Song\n",
				"Iron Valley - Night Drive\nThe Larks - Blue Morning\nIron Valley - Engine Heart\nMara Quinn - Rain Song\n",
				"Iron Valley - Long Road - Night Drive\nThe Larks - First Light - Blue Morning\n"
						+ "Iron Valley - Long Road - Engine Heart\nMara Quinn - Quiet Rooms - Rain Song\n",
				"01 Night Drive.mp3\n01 Blue Morning.mp3\n02 Engine Heart.mp3\n01 Rain Song.ogg\n" };
		// Patterns 4 to 7 repeat 0 to 3 with a 1-based number and " - " put before each line. For
		// example, pattern 5 starts "1 - Iron Valley - Night Drive".
		for (int pattern = 0; pattern < 8; pattern++) {
			String text = expected[pattern % 4];
			if (pattern > 3) {
				String[] lines = text.split("\n");
				text = "";
				for (int i = 0; i < lines.length; i++) {
					text += (i + 1) + " - " + lines[i] + "\n";
				}
			}
			assertEquals(text, share(activity, pattern));
		}

		// The neutral button copies the preview from the last share, pattern 7. Its first 23
		// characters are "1 - " (4) + "01 Night Drive.mp3" (18) + a newline.
		press(DialogInterface.BUTTON_NEUTRAL);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("1 - 01 Night Drive.mp3\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString().substring(0, 23));

		share(activity, 1);
		// The positive button opens a chooser wrapping a send intent, with the playlist name as
		// subject and the text as body.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Road Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Iron Valley - Night Drive\n"));
	}

	@Test
	public void anEmptyPlaylistIsNotShared() {
		createPlaylist("Empty");
		MainActivity activity = dashboard();
		activity.findViewById(R.id.dashboard_share).performClick();
		// "Empty" sorts before Road Trip, so item 0 is the empty playlist, and building its share
		// text fails with a toast.
		choose(0); // Empty, Road Trip
		choose(2);
		assertEquals(activity.getString(R.string.toast_error_building_playlist_share), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesThePlaylistFilesAfterTwoConfirmations() {
		File storage = Environment.getExternalStorageDirectory();
		File nightDrive = new File(storage, "Music/Iron Valley/Long Road/01 Night Drive.mp3");
		File rainSong = new File(storage, "Music/Mara Quinn/Quiet Rooms/01 Rain Song.ogg");
		File lantern = new File(storage, "Music/Mara Quinn/Quiet Rooms/03 Lantern.ogg");
		// The delete returning true confirms the file existed. Its later deletion during the test
		// must then fail.
		assertTrue(rainSong.delete()); // already gone, so it can't be deleted

		MainActivity activity = dashboard();
		activity.findViewById(R.id.dashboard_delete_files).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		choose(0);
		// The first confirmation is a warning, then Road Trip is chosen, and the second
		// confirmation starts the deletion.
		press(DialogInterface.BUTTON_POSITIVE);
		// Deletion runs in the background, so the test waits until the latest dialog reports files
		// that could not be deleted.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
				&& ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
						.getText().toString().contains("couln't be deleted"));

		String warning = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
				.getText().toString();
		// The report lists only the file that could not be deleted.
		assertTrue(warning.contains(rainSong.getAbsolutePath()));
		assertFalse(warning.contains(nightDrive.getAbsolutePath()));
		assertFalse(nightDrive.exists());
		// Lantern isn't in Road Trip, so its file is left alone.
		assertTrue(lantern.exists());
		assertEquals(Arrays.asList("Rain Song"), titlesOf("Road Trip"));
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// The library drops the three songs whose files were deleted, and Rain Song stays because
		// its file could not be: 12 - 3 = 9 songs.
		assertEquals(9, c.getCount());
		c.close();
	}
}
