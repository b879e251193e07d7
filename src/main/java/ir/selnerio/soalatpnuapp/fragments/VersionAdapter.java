/*
 * Lists version strings in two-line rows: position 0 gets the current-version label, every other
 * position the latest-version label, and the item's own string goes underneath.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class VersionAdapter extends ArrayAdapter<String> {
    public VersionAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    /**
     * Reuses convertView when one is given. The label depends only on position, so a third item
     * would repeat the latest-version label.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View container = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            container = inflater.inflate(android.R.layout.simple_list_item_2, null);
        }
        TextView title = (TextView) container.findViewById(android.R.id.text1);
        TextView subtitle = (TextView) container.findViewById(android.R.id.text2);

        title.setText(position == 0 ? "نسخه فعلی نرم\u200cافزار:" : "آخرین نسخه نرم\u200cافزار:");
        subtitle.setText(getItem(position));

        return container;
    }
}
