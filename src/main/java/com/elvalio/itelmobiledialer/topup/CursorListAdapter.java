package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A list over a cursor sorted by a group column, with a header row above each group. The group
 * column holds times in milliseconds (one group per calendar day, labelled with the date) or text
 * (one group per value). Subclasses draw rows in getView: item type 0 is a cursor row, at cursor
 * position {@code position - sectionOffsets.get(position)}; type 1 is a header showing
 * {@code headers.get(position)}.
 */
public abstract class CursorListAdapter extends BaseAdapter {

    protected Cursor cursor;
    /** List position of each header row -> its label. */
    protected final Map<Integer, String> headers = new HashMap<>();
    /** List position of each cursor row -> number of header rows above it. */
    protected final Map<Integer, Integer> sectionOffsets = new HashMap<>();
    private int count;

    public CursorListAdapter(Cursor cursor, String groupColumn) {
        setCursor(cursor, groupColumn);
    }

    /** Uses the cursor (null for none) and rebuilds the headers from its group column. */
    public void setCursor(Cursor cursor, String groupColumn) {
        this.cursor = cursor;
        headers.clear();
        sectionOffsets.clear();
        count = 0;
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        int column = cursor.getColumnIndex(groupColumn);
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String previous = null;
        // Walks every row once. moveToPosition returns false past the end, which stops the loop
        // and leaves the cursor after the last row.
        for (int row = 0; cursor.moveToPosition(row); row++) {
            String label;
            // Without the group column all rows share one label, so there is a single header.
            if (column < 0) {
                label = "";
            } else if (cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER) {
                // Integer values are millisecond times, so all rows of the same calendar day share
                // one header.
                label = format.format(new Date(cursor.getLong(column)));
            } else {
                // A null value becomes the text "null".
                label = String.valueOf(cursor.getString(column));
            }
            // A header starts only when the label changes from the previous row. An unsorted
            // cursor would repeat a group.
            if (!label.equals(previous)) {
                headers.put(count++, label);
                previous = label;
            }
            // Example: labels A, A, B give header A at 0, rows at 1 and 2 (offset 1), header B at
            // 3, and a row at 4 (offset 2); count 5.
            sectionOffsets.put(count++, headers.size());
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return headers.containsKey(position) ? headers.get(position) : position - sectionOffsets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headers.containsKey(position) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked.
        return !headers.containsKey(position);
    }
}
