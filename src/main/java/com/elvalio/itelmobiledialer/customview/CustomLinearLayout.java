package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The side letter index of a contact list: a vertical strip with one letter per section, each
 * taking an equal share of the height (the list fragment maps a touch offset to a section the
 * same way).
 */
public class CustomLinearLayout extends LinearLayout {
    /**
     * Each entry is {String letter, Integer first row position}, as getIndexList builds them.
     */
    private ArrayList<Object[]> indexList = new ArrayList<Object[]>();

    public CustomLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Sections of a cursor sorted by the given column: {letter, first row} for each run of rows
     * whose values start with the same letter; values not starting with a letter fall under "#".
     * The cursor's position is kept.
     */
    public ArrayList<Object[]> getIndexList(Cursor cursor, String column) {
        ArrayList<Object[]> sections = new ArrayList<Object[]>();
        // Saved so that a cursor an adapter is using is left where it was.
        int saved = cursor.getPosition();
        // getColumnIndex gives -1 for an unknown column. As with an empty cursor, there are then
        // no sections.
        int columnIndex = cursor.getColumnIndex(column);
        String previous = null;
        if (columnIndex >= 0 && cursor.moveToFirst()) {
            do {
                String value = cursor.getString(columnIndex);
                String letter = "#";
                // Null, empty and non-letter values go under "#"; "9Lives" and "" both land there.
                if (value != null && value.length() > 0 && Character.isLetter(value.charAt(0))) {
                    // Upper-cased in the default locale, so "émile" gives "É".
                    letter = value.substring(0, 1).toUpperCase(Locale.getDefault());
                }
                // A section starts only when the letter differs from the previous row's. An
                // unsorted cursor repeats letters, e.g. A, B, A.
                if (!letter.equals(previous)) {
                    sections.add(new Object[] {letter, cursor.getPosition()});
                    previous = letter;
                }
            } while (cursor.moveToNext());
        }
        // Position -1 restores before-first when the cursor was unpositioned.
        cursor.moveToPosition(saved);
        return sections;
    }

    /** Shows the sections' letters, top to bottom. */
    public void setIndexList(ArrayList<Object[]> sections) {
        // Null shows an empty strip.
        indexList = sections != null ? sections : new ArrayList<Object[]>();
        refresh();
    }

    /** Rebuilds the letters from the current sections. */
    public void refresh() {
        removeAllViews();
        for (Object[] section : indexList) {
            TextView letter = new TextView(getContext());
            letter.setText((String) section[0]);
            letter.setGravity(Gravity.CENTER);
            // The size is in sp.
            letter.setTextSize(11);
            // Height 0 with weight 1 gives every letter an equal share: 26 letters in 520 px are
            // 20 px each.
            addView(letter, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }
}
