package com.elvalio.itelmobiledialer.util;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A vertical strip of initial letters beside a list. Touching or sliding over a letter scrolls
 * listView to the first row of that letter, as given by sectionIndex (letter -> position). Both
 * fields are set by the owning activity before the fragment's view is created.
 */
public class IndexFragment extends Fragment {
    /**
     * Both fields are read only when the view is created; letters added to sectionIndex later do
     * not show until the view is recreated.
     */
    public ListView listView;
    public Map<String, Integer> sectionIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout strip = new LinearLayout(inflater.getContext());
        strip.setOrientation(LinearLayout.VERTICAL);
        strip.setGravity(Gravity.CENTER_HORIZONTAL);
        final List<String> letters = new ArrayList<String>();
        if (sectionIndex != null) {
            letters.addAll(sectionIndex.keySet());
            // Plain string order; it must agree with the list's order for the strip to run top to
            // bottom like the list.
            Collections.sort(letters);
        }
        for (String letter : letters) {
            TextView letterView = new TextView(inflater.getContext());
            letterView.setText(letter);
            letterView.setTypeface(Typeface.DEFAULT_BOLD);
            letterView.setGravity(Gravity.CENTER);
            // Zero height with weight 1 gives each letter an equal share of the strip, which the
            // touch arithmetic below assumes.
            strip.addView(letterView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));
        }
        strip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (letters.isEmpty() || listView == null || v.getHeight() == 0) {
                    return false;
                }
                // Example: 26 letters on a 520 px strip, touch at y = 100 gives 100 * 26 / 520 =
                // 5, the sixth letter.
                int i = (int) (event.getY() * letters.size() / v.getHeight());
                // Sliding above or below the strip clamps to the first or last letter.
                i = Math.max(0, Math.min(letters.size() - 1, i));
                listView.setSelection(sectionIndex.get(letters.get(i)));
                // Consuming the down event keeps the following move events coming, so sliding
                // keeps scrolling.
                return true;
            }
        });
        return strip;
    }
}
