package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Start;

/**
 * The phone of the start (stubs/library.csv in the media library stand-in, storage mounted and
 * granted) and the waits and looks that the job tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	protected Application app;
	protected Map<String, Long> songs;

	@Before
	public void preparePhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		songs = Start.preparePhone();
	}

	/** Idles the main looper until the condition holds; loaders and tasks run on their own threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Presses a button of the dialog on top, as a user does. */
	protected static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the next activity the app asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startNext(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected long playlistId(String name) {
		return PlaylistUtils.getPlaylistId(app, name);
	}

	protected void createPlaylist(String name) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
	}

	/** The song titles of a playlist, in play order. */
	protected List<String> titlesOf(String playlist) {
		List<String> titles = new ArrayList<>();
		Cursor c = app.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId(playlist)),
				new String[] { MediaStore.Audio.Media.TITLE }, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		while (c.moveToNext()) {
			titles.add(c.getString(0));
		}
		c.close();
		return titles;
	}

	protected int id(String title) {
		return songs.get(title).intValue();
	}
}
