package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Scroll listener of a contact list: pauses photo loading while the list is flung and resumes it
 * when it settles, and turns on the list's fast-scroll thumb once the adapter holds more than a few
 * screens of rows.
 */
public class FastScrollListener implements AbsListView.OnScrollListener {
    private static final int SCREENS_FOR_FAST_SCROLL = 4;
    private final CursorAdapter adapter;

    public FastScrollListener(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fling pauses Glide so rows rushing past start no photo loads; idle or touch scrolling
        // resumes them.
        if (scrollState == SCROLL_STATE_FLING) {
            com.bumptech.glide.Glide.with(view.getContext()).pauseRequests();
        } else {
            com.bumptech.glide.Glide.with(view.getContext()).resumeRequests();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 10 rows visible the thumb appears above 40 rows; before layout (0 visible)
        // it stays off.
        boolean many = visibleItemCount > 0 && adapter.getCount() > visibleItemCount * SCREENS_FOR_FAST_SCROLL;
        // Set only on change, since onScroll fires on every scroll step.
        if (view.isFastScrollEnabled() != many) {
            view.setFastScrollEnabled(many);
        }
    }
}
