package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the side index: the touch point selects a section at once, dragging moves through
 * the sections (through the fragment's scroll detector), and lifting the finger hides the letter
 * popup.
 */
class ContactsTouchListener implements View.OnTouchListener {
    ContactsTouchListener(ContactsFragment fragment) {
        owner = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A plain tap gives the scroll detector no scroll, so the down point selects its section
        // here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ContactsFragment.scrollX = event.getX();
            ContactsFragment.scrollY = event.getY();
            owner.updateSideIndex();
        }
        boolean handled = owner.scrollDetector.onTouchEvent(event);
        // UP and CANCEL are always consumed and hide the popup, even when the detector ignored
        // them. performClick keeps accessibility click handling intact.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            owner.indexPopup.setVisibility(View.INVISIBLE);
            view.performClick();
            return true;
        }
        return handled;
    }

    ContactsFragment owner;
}
