/*
 * Shows the app name and its installed version name on the about screen, formatted together
 * through the about_version string.
 */
package com.melnolio.playlistmanager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * The app's name, version and what it does.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Left empty when the package lookup fails, so the screen still shows the app name
		// followed by a blank version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AboutActivity", "Package not found", e);
		}
		((TextView) findViewById(R.id.about_version)).setText(
				getString(R.string.about_version, getString(R.string.app_name), version));
	}
}
