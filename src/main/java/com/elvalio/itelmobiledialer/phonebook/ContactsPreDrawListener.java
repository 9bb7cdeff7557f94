package com.elvalio.itelmobiledialer.phonebook;

import android.view.ViewTreeObserver;

/**
 * Before the contact list window draws after a reload or resume, lays the side index letters out
 * again so they fill the strip's current height.
 */
class ContactsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    ContactsPreDrawListener(ContactsFragment fragment) {
        owner = fragment;
    }

    @Override
    public boolean onPreDraw() {
        // Waits for a measured strip, since laying the letters out at height 0 would squeeze them.
        // Clearing the flag makes this run once per reload.
        if (ContactsFragment.needsReload && owner.sideIndex != null && owner.sideIndex.getHeight() > 0) {
            ContactsFragment.needsReload = false;
            owner.sideIndex.refresh();
        }
        // Returning true lets the draw go ahead.
        return true;
    }

    ContactsFragment owner;
}
