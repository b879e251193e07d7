/*
 * An ArrayAdapter for the theme list. It takes its row count from names, and getView fills each
 * row from the two parallel arrays.
 */
package ir.selnerio.soalatpnuapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the theme chooser: row i shows the thumbnail thumbs[i] and the name names[i].
 */
public class ThemeAdapter extends ArrayAdapter<String> {
    private final String[] names;
    /**
     * Must be at least as long as names, because positions run over names and index this array
     * too.
     */
    private final Integer[] thumbs;

    public ThemeAdapter(Context context, String[] names, Integer[] thumbs) {
        super(context, R.layout.theme_item, names);
        this.names = names;
        this.thumbs = thumbs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Only its image and text are replaced, so every view in
        // theme_item must be set here.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.theme_item, parent, false);
        }
        ((ImageView) row.findViewById(R.id.theme_item_image)).setImageResource(thumbs[position]);
        ((TextView) row.findViewById(R.id.theme_item_name)).setText(names[position]);
        return row;
    }
}
