package com.elvalio.itelmobiledialer.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Glide target of a contact photo: the photo is shown cut to a circle; while it loads, or when it
 * cannot be loaded, the initials avatar of the display name is shown in initialsView.
 */
class InitialsImageTarget extends BitmapImageViewTarget {
    InitialsImageTarget(ImageView imageView, ImageView initialsView, String displayName) {
        super(imageView);
        this.initialsView = initialsView;
        this.displayName = displayName;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        ContactUtils.showInitials(displayName, initialsView);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        ContactUtils.showInitials(displayName, initialsView);
    }

    @Override
    protected void setResource(Bitmap resource) {
        // A null bitmap is treated like a failed load.
        if (resource == null) {
            ContactUtils.showInitials(displayName, initialsView);
        } else {
            // Only imageView gets the photo; initialsView is left as it is.
            view.setImageBitmap(ContactUtils.toCircleBitmap(resource));
        }
    }

    final ImageView initialsView;
    final String displayName;
}
