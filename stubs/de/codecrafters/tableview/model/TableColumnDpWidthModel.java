/*
 * Stand-in for the codecrafters TableView's column widths in dp (see TableView).
 */
package de.codecrafters.tableview.model;

import android.content.Context;

import java.util.Arrays;

public class TableColumnDpWidthModel {
    private final int[] widthsInDp;
    private final float density;

    public TableColumnDpWidthModel(Context context, int columnCount, int defaultWidthInDp) {
        widthsInDp = new int[columnCount];
        Arrays.fill(widthsInDp, defaultWidthInDp);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setColumnWidth(int column, int widthInDp) {
        widthsInDp[column] = widthInDp;
    }

    /** The width of column in pixels. */
    public int getColumnWidth(int column) {
        return Math.round(widthsInDp[column] * density);
    }
}
