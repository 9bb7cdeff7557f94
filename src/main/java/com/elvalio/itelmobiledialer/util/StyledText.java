package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import androidx.core.content.ContextCompat;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * Turns a message text into styled text: simple HTML tags (b, i, u, font, br) become spans, and
 * web addresses become links drawn in the app's green.
 */
public class StyledText {
    public static Spannable toSpannable(Context context, String text) {
        // Null becomes empty text instead of throwing.
        if (text == null) {
            return new SpannableString("");
        }
        // FROM_HTML_MODE_LEGACY on N and later parses as the one-argument form, which is
        // deprecated from N on.
        CharSequence styled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
        Spannable spannable = new SpannableString(styled);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        int linkColor = ContextCompat.getColor(context, R.color.appGreen);
        // Each web link gets appGreen over exactly its own range.
        for (URLSpan link : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            spannable.setSpan(new ForegroundColorSpan(linkColor), spannable.getSpanStart(link),
                    spannable.getSpanEnd(link), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
