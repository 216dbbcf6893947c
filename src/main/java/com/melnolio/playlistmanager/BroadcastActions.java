package com.melnolio.playlistmanager;

/**
 * The music players' broadcast actions CurrentMusicReceiver listens to, and the SQL operators of
 * the dynamic playlist rules.
 */
public class BroadcastActions {

	/**
	 * Registered at runtime by PMApplication from API 26; the manifest's receiver filter lists
	 * the same actions for older versions.
	 */
	public static final String[] actions = {
			"com.android.music.metachanged",
			"com.android.music.playstatechanged",
			"com.android.music.playbackcomplete",
			"com.nullsoft.winamp.playstatechanged",
			"fm.last.android.metachanged",
			"com.htc.music.metachanged",
			"com.htc.music.playstatechanged",
			"com.sec.android.app.music.metachanged",
			"com.sec.android.app.music.playstatechanged",
			"com.sonyericsson.music.metachanged",
			"com.sonyericsson.music.playstatechanged",
			"com.miui.player.metachanged",
			"com.miui.player.playstatechanged",
			"com.amazon.mp3.metachanged",
			"com.amazon.mp3.playstatechanged",
			"com.andrew.apollo.metachanged",
			"com.andrew.apollo.playstatechanged"
	};

	/**
	 * Selection fragments indexed by a rule's operator: 0 contains, 1 does not contain, 2 is, 3 is
	 * not, 4 more than (is in, for playlists and subsets), 5 less than (is not in).
	 */
	public static final String[] operators = {
			" LIKE ?",
			" NOT LIKE ?",
			" = ?",
			" != ?",
			" > ?",
			" < ?"
	};

	/**
	 * The operators of each rule type, in PlaylistUtils' type order: text types contain or not,
	 * number types compare, playlist and subset are in or not in.
	 */
	private static final int[][] typeOperators = {
			{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
			{2, 3, 4, 5}, {2, 3, 4, 5}, {2, 3, 4, 5}, {2, 3, 4, 5},
			{0, 1}, {4, 5}, {4, 5}
	};

	/**
	 * Returns operator when it is one of the operators of the rule type, else the type's first
	 * operator, so stepping past the last operator wraps to the first.
	 */
	public static int allowedOperator(int type, int operator) {
		// type must be a valid index of typeOperators (0 to 11), else the array access throws.
		int[] allowed = typeOperators[type];
		for (int i = 0; i < allowed.length; i++) {
			if (allowed[i] == operator) {
				return operator;
			}
		}
		// For example, type 10 (operators 4 and 5) with operator 0 gives 4. allowedOperator(type,
		// 0) therefore yields a type's first operator.
		return allowed[0];
	}
}
