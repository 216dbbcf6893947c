/*
 * Binds MediaStore audio rows into single-text list rows, showing either the raw value of a chosen
 * column or, when that column holds a track id, a small label with the bold title above the
 * artist. setColumn picks the column and switches the label mode, and setLayoutResId picks the row
 * layout; both need to be called before rows are created or bound. In label mode each bound row
 * runs its own MediaStore query by id.
 */
package com.melnolio.playlistmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

public class SongCursorAdapter extends android.support.v4.widget.CursorAdapter {
    private final String tag = "CursorToItemAdapter";
    private final LayoutInflater inflater;
    private AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT);
    private int layoutResId = android.R.layout.simple_list_item_1;
    private String column = MediaStore.Audio.Media.ARTIST;
    /**
     * Order matters: bindView reads index 2 as the title and index 1 as the artist.
     */
    private String[] projection = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE
    };
    /**
     * Changed only by setColumn; when true, bindView treats the column value as a track id.
     */
    private boolean htmlLabels = false;

    @TargetApi(Build.VERSION_CODES.FROYO)
    public SongCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Whatever layout is chosen must contain a TextView with id text1, because bindView looks
        // it up.
        return inflater.inflate(layoutResId, parent, false);
    }

    public void setLayoutResId(int id) {
        layoutResId = id;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView section = (TextView)view.findViewById(android.R.id.text1);

        section.setLayoutParams(layoutParams);

        // Fill title
        String textValue = cursor.getString(
                cursor.getColumnIndex(column));
        if (htmlLabels) {
            // The id goes straight into the selection text, so a value of 42 gives the clause
            // _id=42.
            Cursor songDetails = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media._ID+"="+textValue, null, null);
            Spanned song;
            // When no track matches the id, the platform's unknown-name string is shown instead.
            if (songDetails.moveToFirst()) {
                // Title and artist are HTML-escaped before the markup is built, so characters such
                // as < or & in a tag display as written.
                song = Html.fromHtml("<small><b>"
                        + TextUtils.htmlEncode(songDetails.getString(2)) + "</b><br />"
                        + TextUtils.htmlEncode(songDetails.getString(1))
                        + "</small>");
            } else { // error
                song = Html.fromHtml(context.getString(android.R.string.unknownName));
            }
            section.setText(song);
            // The per-row query cursor is closed once its text has been turned into the label.
            songDetails.close();
        } else {
            section.setText(textValue);
        }
    }

    public void setColumn(String column) {
        this.column = column;
        // Both the media _id column and the playlist audio_id column hold track ids, so either
        // turns label mode on; any other column turns it off.
        htmlLabels = (MediaStore.Audio.Media._ID.equals(this.column)
                || MediaStore.Audio.Playlists.Members.AUDIO_ID.equals(this.column));
    }
}
