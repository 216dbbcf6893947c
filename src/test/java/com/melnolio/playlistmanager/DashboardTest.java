/*
 * Checks MainActivity's dashboard and menu: the six dashboard children, the storage permission
 * request with code 2, the toast and finish on refusal, and that the menu opens settings and
 * about.
 */
package com.melnolio.playlistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends PhoneTest {

	@Test
	public void opensWithSixButtonsAndAsksForStorage() {
		// With reading denied, the activity must ask for WRITE_EXTERNAL_STORAGE when it launches.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(6, ((ViewGroup) activity.findViewById(R.id.dashboard)).getChildCount());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

		// Replies with a denial as the system would, which must show the refusal toast and finish
		// the activity.
		activity.onRequestPermissionsResult(2, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(activity.getString(R.string.toast_permission_external_storage_refused),
				ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensSettingsAndAbout() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		startNext(SettingsActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AboutActivity about = startNext(AboutActivity.class);
		// The version line must begin with the app name, which about_version is formatted with
		// ahead of the version.
		assertTrue(((android.widget.TextView) about.findViewById(R.id.about_version)).getText()
				.toString().startsWith(about.getString(R.string.app_name)));
	}
}
