/*
 * Draws a filled oval or rectangle over its whole bounds in the given colour and centres the text
 * on it in bold white. The Builder's settings are copied into final fields when build is called,
 * so one Builder can make many drawables and later changes to it leave those already built
 * unchanged.
 */
package com.elvalio.itelmobiledialer.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A text avatar: the initials in white on a coloured square or circle. Built with
 * builder().width(..).height(..).fontSize(..).round().build(text, colour).
 */
public class InitialsDrawable extends Drawable {
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;
    private final boolean round;

    private InitialsDrawable(Builder builder, String text, int color) {
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        this.round = builder.round;
        shapePaint.setColor(color);
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        if (round) {
            canvas.drawOval(rect, shapePaint);
        } else {
            canvas.drawRect(rect, shapePaint);
        }
        // A fontSize of -1 (the Builder default) or 0 means half the shorter side, so 96x64 bounds
        // give 32 px text.
        int size = fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2;
        textPaint.setTextSize(size);
        // Ascent is negative and descent positive, so their half-sum is the offset from the
        // baseline to the middle of the glyphs; subtracting it from centerY centres the text
        // vertically.
        float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Stays -1 when the Builder got no width, which tells views the drawable has no intrinsic
        // size and takes whatever bounds it is given.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because a round shape leaves its corners uncovered and the alpha
        // can be lowered.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int width = -1;
        private int height = -1;
        private int fontSize = -1;
        private boolean round;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder round() {
            this.round = true;
            return this;
        }

        public InitialsDrawable build(String text, int color) {
            return new InitialsDrawable(this, text, color);
        }
    }
}
