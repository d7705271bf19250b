/*
 * Stand-in for the codecrafters TableView's header of plain strings (see TableView).
 */
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Serves each header string as a bold TextView, padded as data cells are.
 */
public class SimpleTableHeaderAdapter {
    private final Context context;
    private final String[] headers;

    public SimpleTableHeaderAdapter(Context context, String[] headers) {
        this.context = context;
        this.headers = headers;
    }

    public int getColumnCount() {
        return headers.length;
    }

    public View getHeaderView(int column) {
        TextView view = SimpleTableDataAdapter.cell(context, headers[column]);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }
}
