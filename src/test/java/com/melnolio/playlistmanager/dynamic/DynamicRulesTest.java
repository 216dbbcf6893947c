/*
 * Checks the rule query without any screens. Each test writes rule sets straight into the default
 * SharedPreferences in the key layout the app reads, then runs PlaylistUtils.queryDynamicPlaylist
 * and compares sorted song titles. The tests cover each rule type and its negation, match-all
 * against match-any, subsets (including nested ones and refused loops), operator clamping through
 * BroadcastActions.allowedOperator, and the update receiver's conditions for rebuilding.
 */
package com.melnolio.playlistmanager.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.melnolio.playlistmanager.BroadcastActions;
import com.melnolio.playlistmanager.PhoneTest;
import com.melnolio.playlistmanager.PlaylistUtils;
import com.melnolio.playlistmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DynamicRulesTest extends PhoneTest {

	/** Stores a rule set under "dp_<id>_" or "ss_<id>_": type, operator and text for each rule. */
	private void store(String prefix, boolean matchAll, Object... rules) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// The count is a third of the arguments, so they must come in (Integer type, Integer
		// operator, String text) triples. A leftover partial triple fails with an index or cast
		// exception.
		editor.putBoolean(prefix + "matchall", matchAll).putInt(prefix + "count", rules.length / 3);
		for (int i = 0; i < rules.length; i += 3) {
			// Rule i/3 gets index r0, r1, and so on; for example, arguments 3 to 5 become r1.
			editor.putInt(prefix + "r" + i / 3 + "_type", (Integer) rules[i]);
			editor.putInt(prefix + "r" + i / 3 + "_oper", (Integer) rules[i + 1]);
			editor.putString(prefix + "r" + i / 3 + "_text", (String) rules[i + 2]);
		}
		editor.commit();
	}

	private List<String> matches(Object... rules) {
		// Every call reuses playlist id 9 with match-all on, rewriting its count and the rules
		// given.
		store("dp_9_", true, rules);
		return titles(PlaylistUtils.queryDynamicPlaylist(app, 9));
	}

	private static List<String> titles(Cursor c) {
		List<String> titles = new ArrayList<>();
		while (c.moveToNext()) {
			// The song title is read from column 1 of the query's cursor.
			titles.add(c.getString(1));
		}
		c.close();
		// Sorting makes the comparisons independent of the order the query returns.
		Collections.sort(titles);
		return titles;
	}

	@Test
	public void eachRuleTypeSelectsItsSongs() {
		String folder = Environment.getExternalStorageDirectory() + "/Podcasts";
		assertEquals(Arrays.asList("Blue Hour", "Blue Morning"), matches(0, 0, "blue"));
		// Operator 1 negates the rule. 2 songs hold "blue" and 10 do not, so the library here has
		// 12 songs; the other negated checks also add up to 12.
		assertEquals(10, matches(0, 1, "blue").size());
		assertEquals(Arrays.asList("Voice Memo"), matches(1, 0, "unknown"));
		assertEquals(Arrays.asList("Blue Hour", "Morning Drive"), matches(2, 0, "mill"));
		assertEquals(Arrays.asList("Dust and Chrome", "Engine Heart", "Morning Drive", "Night Drive"), matches(3, 0, "rock"));
		assertEquals(8, matches(3, 1, "rock").size());
		assertEquals(Arrays.asList("Lantern", "Rain Song", "Slow Tide"), matches(4, 0, ".ogg"));
		assertEquals(Arrays.asList("Blue Hour", "Morning Drive"), matches(5, 2, "2005"));
		assertEquals(10, matches(5, 3, "2005").size());
		assertEquals(Arrays.asList("Morning Drive"), matches(6, 4, "400")); // seconds
		assertEquals(Arrays.asList("Voice Memo"), matches(6, 5, "60"));
		// Size text is taken in megabytes, and "4,5" is read as 4.5, which adds Night Drive to the
		// three songs over 5 MB.
		assertEquals(Arrays.asList("Blue Hour", "Dust and Chrome", "Morning Drive"), matches(7, 4, "5")); // over 5 MB
		assertEquals(Arrays.asList("Blue Hour", "Dust and Chrome", "Morning Drive", "Night Drive"), matches(7, 4, "4,5"));
		// Date text is in epoch seconds, here 90,000 seconds (25 hours) ago, and only Voice Memo
		// was added after that.
		assertEquals(Arrays.asList("Voice Memo"), matches(8, 4, String.valueOf(System.currentTimeMillis() / 1000 - 86400 - 3600)));
		assertEquals(Arrays.asList("Blue Hour", "Morning Drive"), matches(9, 0, folder));
		assertEquals(Arrays.asList("Blue Morning", "Engine Heart", "Night Drive", "Rain Song"), matches(10, 4, "Road Trip"));
		assertEquals(8, matches(10, 5, "Road Trip").size());
		// Playlist 10 has no stored rules, so the query gives null rather than an empty cursor.
		assertNull(PlaylistUtils.queryDynamicPlaylist(app, 10)); // no rules
		store("dp_9_", true, 10, 4, "No such playlist");
		// A playlist rule naming a playlist that does not exist also makes the whole query null.
		assertNull(PlaylistUtils.queryDynamicPlaylist(app, 9));
	}

	@Test
	public void matchAllJoinsRulesWithAndMatchAnyWithOr() {
		// With match-all both rules must hold (1 song); the match-any version below needs either
		// rule (4 songs).
		assertEquals(Arrays.asList("Night Drive"), matches(1, 0, "valley", 0, 0, "night"));
		store("dp_9_", false, 1, 0, "valley", 0, 0, "night");
		assertEquals(Arrays.asList("Dust and Chrome", "Engine Heart", "Morning Drive", "Night Drive"),
				titles(PlaylistUtils.queryDynamicPlaylist(app, 9)));
	}

	@Test
	public void subsetsNarrowNegateAndRefuseLoops() {
		store("ss_1_", true, 3, 0, "jazz", 5, 4, "2010");
		// A subset rule's text is the subset id; subset 1 applies its own two rules as a filter.
		assertEquals(Arrays.asList("Lantern", "Rain Song", "Slow Tide"), matches(11, 4, "1"));
		// "is not in" moves each subset rule to its next operator
		assertEquals(Arrays.asList("Blue Morning", "Dust and Chrome", "Engine Heart", "Harbour Lights",
				"Morning Drive", "Night Drive", "Paper Boats"), matches(11, 5, "1"));
		// Subsets nest. Subset 1 now takes either a lantern title or anything in subset 2.
		store("ss_1_", false, 0, 0, "lantern", 11, 4, "2");
		store("ss_2_", true, 1, 0, "larks");
		assertEquals(Arrays.asList("Blue Morning", "Harbour Lights", "Lantern", "Paper Boats"), matches(11, 4, "1"));

		// Subset 2 now points back at subset 1, closing a loop, so the query is refused with a
		// toast and null.
		store("ss_2_", true, 11, 4, "1");
		assertNull(PlaylistUtils.queryDynamicPlaylist(app, 9));
		assertEquals(app.getString(R.string.toast_infinite_loop), ShadowToast.getTextOfLatestToast());

		// A loop through a later subset rule is refused too
		store("ss_2_", true, 11, 4, "3", 11, 4, "1");
		store("ss_3_", true, 7, 5, "1.5");
		// Subset 1 reaches 3 safely, but its second rule leads to 2 and back to 1. That loop still
		// refuses the whole query, while subset 3 on its own still works.
		store("ss_1_", true, 11, 4, "3", 11, 4, "2");
		assertNull(PlaylistUtils.queryDynamicPlaylist(app, 9));
		assertEquals(Arrays.asList("Voice Memo"), matches(11, 4, "3")); // under 1.5 MB
	}

	@Test
	public void allowedOperatorKeepsEachTypesOperatorsAndWraps() {
		// Each row gives a type, a requested operator and the operator expected back. For example,
		// type 5 with operator 0 gives 2, and type 0 with operator 2 gives 0.
		int[][] cases = { // type, operator, allowed operator
				{ 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 0 }, { 9, 5, 0 },
				{ 5, 0, 2 }, { 5, 3, 3 }, { 8, 5, 5 }, { 7, 6, 2 },
				{ 10, 0, 4 }, { 10, 5, 5 }, { 11, 6, 4 } };
		for (int[] c : cases) {
			assertEquals(c[2], BroadcastActions.allowedOperator(c[0], c[1]));
		}
	}

	@Test
	public void theReceiverRebuildsLivePlaylistsOnly() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Playlist 1 appends (over false), playlist 2 uses the default, and playlist 3 is marked
		// not live.
		prefs.edit().putString("key_dynamic_playlists_ids", "[1, 2, 3]")
				.putString("dp_1_name", "Road Trip").putBoolean("dp_1_over", false)
				.putString("dp_2_name", "Larks")
				.putString("dp_3_name", "Still").putBoolean("dp_3_live", false).commit();
		store("dp_1_", true, 0, 0, "lantern");
		store("dp_2_", true, 1, 0, "larks");
		store("dp_3_", true, 1, 0, "larks");
		Intent update = new Intent("com.melnolio.playlistmanager.UPDATE_ALL_DYNAMIC_PLAYLISTS");

		prefs.edit().putBoolean("key_l_u", false).commit();
		new UpdatePlaylistsReceiver().onReceive(app, update);
		// With key_l_u off, the receiver creates nothing.
		assertEquals(-1, playlistId("Larks"));

		// Without read access to storage, the receiver also creates nothing.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		prefs.edit().putBoolean("key_l_u", true).commit();
		new UpdatePlaylistsReceiver().onReceive(app, update);
		assertEquals(-1, playlistId("Larks"));

		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		new UpdatePlaylistsReceiver().onReceive(app, update);
		// Receiving twice shows that appending adds Lantern once after Road Trip's 4 songs, and
		// that Larks is overwritten to 3 songs, not 6.
		new UpdatePlaylistsReceiver().onReceive(app, update);
		assertEquals(Arrays.asList("Night Drive", "Blue Morning", "Engine Heart", "Rain Song", "Lantern"),
				titlesOf("Road Trip"));
		assertEquals(Arrays.asList("Blue Morning", "Paper Boats", "Harbour Lights"), titlesOf("Larks"));
		// Playlist 3 is not live, so it is never built.
		assertEquals(-1, playlistId("Still"));
	}
}
