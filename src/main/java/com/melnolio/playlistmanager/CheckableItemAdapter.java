/*
 * Renders ListItem objects as rows with a checkbox, a title and an artist, reusing row views
 * through a ViewHolder kept in the view's tag. Items flagged missing get a separate placeholder
 * layout that carries no tag, so when such a view comes back for reuse it is replaced by a fresh
 * checkable row. The bound item is stored on each checkbox's tag so a click handler can reach it,
 * and countChecked tallies the items whose checked flag is set.
 */
package com.melnolio.playlistmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CheckableItemAdapter extends ArrayAdapter<ListItem> {
    public List<ListItem> items;
    public Context context;
    private LayoutInflater inflater;

    /**
     * Holds the child views found once per inflated row, so rebinding a reused row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        public final LinearLayout layout;
        public final CheckBox checkBox;
        public final TextView artist;
        public final TextView title;
        private ViewHolder(LinearLayout layout, CheckBox checkBox,
                           TextView title, TextView artist) {
            this.layout = layout;
            this.checkBox = checkBox;
            this.title = title;
            this.artist = artist;
        }
        public static ViewHolder from(LinearLayout layout) {
            CheckBox checkBox = (CheckBox) layout.findViewById(
                    R.id.item_checkbox);
            TextView title = (TextView) layout.findViewById(
                    R.id.item_title);
            TextView artist = (TextView) layout.findViewById(
                    R.id.item_artist);
            return new ViewHolder(layout, checkBox, title, artist);
        }
    }

    public CheckableItemAdapter(Context context, List<ListItem> items) {
        // Resource id 0 is passed because getView inflates its own layouts and never uses a
        // default one.
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Walks the adapter's items by index; with five items where items 0 and 3 are checked, it
     * returns 2.
     */
    public int countChecked() {
        int count = 0;
        for (int i=0; i<getCount(); i++) {
            if (getItem(i).checked) {
                count++;
            }
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = items.get(position);

        // Do not draw spacer View
        if (item.missing) {
            return this.inflater.inflate(R.layout.item_null, parent, false);
        }

        ViewHolder holder;
        // A missing tag marks either a new slot or a placeholder row from the missing branch, so a
        // checkable row is inflated instead of casting the tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = this.inflater.inflate(R.layout.item_checkable,
                    parent, false);
            holder = ViewHolder.from((LinearLayout) convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(item.title);
        holder.artist.setText(item.artist);
        // The check mark is set from the item on every bind, so a reused view cannot keep the
        // previous row's state.
        holder.checkBox.setChecked(item.checked);

        // Store the item itself on the checkbox
        holder.checkBox.setTag(item);
        return holder.layout;
    }
}
