package com.melnolio.playlistmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.widget.ListView;

/**
 * Small helpers shared by the activities: warnings, checked row counts and player states.
 */
public class DialogHelper {

	/**
	 * Play state as CurrentMusicReceiver reads it: 1 playing, 2 stopped.
	 */
	public static int playStateOf(boolean playing) {
		return playing ? 1 : 2;
	}

	/**
	 * Counts the checked rows of a list; a list without a choice mode has none.
	 */
	public static int countCheckedItems(ListView listView) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		int count = 0;
		// getCheckedItemPositions gives null when the list has no choice mode.
		if (checked != null) {
			// Walks every row instead of the array's entries, since an unchecked row can stay in
			// the array as false.
			for (int i = 0; i < listView.getCount(); i++) {
				if (checked.get(i)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The OK button only dismisses. The dialog is returned already shown.
	 */
	public static AlertDialog showWarning(Activity activity, int messageId) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.title_dialog_warning)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
