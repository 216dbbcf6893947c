package com.melnolio.playlistmanager;

/**
 * One playlist member row of CheckableItemAdapter. id is the member row id, audioId the song's.
 * A missing item, filtered out by a search or deleted, is drawn as an empty spacer.
 */
public class ListItem {
	public boolean checked;
	public String title;
	public String artist;
	public long id;
	public long audioId;
	public boolean missing = false;

	/**
	 * missing is left false here and set only when the row must be drawn as a spacer.
	 */
	public ListItem(boolean checked, String title, String artist, long id, long audioId) {
		this.checked = checked;
		this.title = title;
		this.artist = artist;
		this.id = id;
		this.audioId = audioId;
	}
}
