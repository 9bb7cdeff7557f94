package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.lang.ref.WeakReference;

/**
 * Glide target of a contact photo file: the photo is shown cut to a circle, the default resource
 * while loading or on failure. Nothing is set once the view is gone or the activity finishing.
 */
class ContactPhotoTarget extends BitmapImageViewTarget {
    ContactPhotoTarget(ImageView imageView, WeakReference<ImageView> viewRef, Activity activity, int defaultRes) {
        super(imageView);
        this.viewRef = viewRef;
        this.activity = activity;
        this.defaultRes = defaultRes;
    }

    /**
     * Returns null once the view has been collected or the activity is finishing, and every
     * callback then does nothing.
     */
    private ImageView target() {
        ImageView imageView = viewRef.get();
        if (imageView == null || activity.isFinishing()) {
            return null;
        }
        return imageView;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        ImageView imageView = target();
        if (imageView != null) {
            imageView.setImageResource(defaultRes);
        }
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        ImageView imageView = target();
        if (imageView != null) {
            imageView.setImageResource(defaultRes);
        }
    }

    @Override
    protected void setResource(Bitmap resource) {
        ImageView imageView = target();
        if (imageView != null) {
            imageView.setImageBitmap(ContactUtils.toCircleBitmap(resource));
        }
    }

    final WeakReference<ImageView> viewRef;
    final Activity activity;
    final int defaultRes;
}
