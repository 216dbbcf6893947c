/*
 * Shows each cursor row as two lines, the track title in bold above the artist, in the platform's
 * two-line list layout. The adapter starts without a cursor, and both lines are styled again on
 * every bind, so a reused row matches a new one.
 */
package com.melnolio.playlistmanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TitleArtistCursorAdapter extends android.support.v4.widget.CursorAdapter {
    private final LayoutInflater inflater;
    private String titleColumn = MediaStore.Audio.Media.TITLE;
    private String artistColumn = MediaStore.Audio.Media.ARTIST;

    public TitleArtistCursorAdapter(Context context) {
        // With no cursor and no flags, nothing shows until a cursor is handed in, and the adapter
        // does not watch content itself.
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent,
                false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Two lines of info
        TextView line1 = (TextView)view.findViewById(android.R.id.text1);
        line1.setTypeface(null, Typeface.BOLD); // Title
        // The single-argument setTextSize takes scaled pixels, so 15 follows the user's font
        // scale.
        line1.setTextSize(15);
        line1.setText(cursor.getString(
                cursor.getColumnIndex(titleColumn)));

        TextView line2 = (TextView)view.findViewById(android.R.id.text2);
        line2.setTextSize(15);
        line2.setText(cursor.getString(
                cursor.getColumnIndex(artistColumn)));
    }
}
