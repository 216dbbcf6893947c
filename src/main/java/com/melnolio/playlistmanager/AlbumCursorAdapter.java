/*
 * Shows album names from a MediaStore cursor as single-line list rows. The adapter starts without
 * a cursor, so rows appear only after a caller hands one in, for example through swapCursor. Each
 * bound row shows the text of the album column in the platform's one-line list layout, sized full
 * width.
 */
package com.melnolio.playlistmanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

public class AlbumCursorAdapter extends android.support.v4.widget.CursorAdapter {
    private final LayoutInflater inflater;
    private AbsListView.LayoutParams layoutParams;
    /**
     * bindView looks this column up by name in every bound row, so any cursor given to the adapter
     * must include it.
     */
    private String column = MediaStore.Audio.Albums.ALBUM;

    @TargetApi(Build.VERSION_CODES.FROYO)
    public AlbumCursorAdapter(Context context) {
        // A null cursor with flags 0 means the adapter neither requeries nor watches content
        // itself; whoever owns the cursor supplies updates.
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_1, parent,
                false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView section = (TextView)view.findViewById(android.R.id.text1);

        // Every bind resets the row to full width and wrap-content height, replacing the params
        // the inflated layout brought.
        section.setLayoutParams(layoutParams);

        // Fill title
        section.setText(cursor.getString(
                cursor.getColumnIndex(column)));
    }
}
