/*
 * Stand-in for the codecrafters TableView, which no registry reachable here serves: a vertical
 * list of rows, the header first, each cell at its column's width. Only the members that the app
 * calls are here.
 */
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.codecrafters.tableview.model.TableColumnDpWidthModel;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

public class TableView<T> extends LinearLayout {
    private SimpleTableHeaderAdapter headerAdapter;
    private TableColumnDpWidthModel columnModel;
    private SimpleTableDataAdapter dataAdapter;

    public TableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        showRows();
    }

    public void setColumnModel(TableColumnDpWidthModel columnModel) {
        this.columnModel = columnModel;
        showRows();
    }

    public void setDataAdapter(SimpleTableDataAdapter dataAdapter) {
        this.dataAdapter = dataAdapter;
        showRows();
    }

    private void showRows() {
        removeAllViews();
        if (headerAdapter != null) {
            addRow(headerAdapter.getColumnCount(), -1);
        }
        for (int row = 0; dataAdapter != null && row < dataAdapter.getRowCount(); row++) {
            addRow(dataAdapter.getColumnCount(row), row);
        }
    }

    /** Adds the header's cells for row -1, else that data row's. */
    private void addRow(int columns, int row) {
        LinearLayout cells = new LinearLayout(getContext());
        for (int column = 0; column < columns; column++) {
            View cell = row < 0 ? headerAdapter.getHeaderView(column) : dataAdapter.getCellView(row, column);
            int width = columnModel == null ? LayoutParams.WRAP_CONTENT : columnModel.getColumnWidth(column);
            cells.addView(cell, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
        }
        addView(cells);
    }
}
