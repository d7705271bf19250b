/*
 * Stand-in for the codecrafters TableView's rows of plain strings (see TableView).
 */
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Hands out each cell's string as a TextView with 8 dp padding on every side.
 */
public class SimpleTableDataAdapter {
    private final Context context;
    private final String[][] rows;

    public SimpleTableDataAdapter(Context context, String[][] rows) {
        this.context = context;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getColumnCount(int row) {
        return rows[row].length;
    }

    public View getCellView(int row, int column) {
        return cell(context, rows[row][column]);
    }

    static TextView cell(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
