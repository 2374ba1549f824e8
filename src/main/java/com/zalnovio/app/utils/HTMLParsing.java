package com.zalnovio.app.utils;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Turns HTML from the backend into styled text.
 */
public final class HTMLParsing {

    private HTMLParsing() {
    }

    /**
     * The styled text of the HTML (empty for null), for the given view; its links become
     * clickable.
     */
    public static CharSequence transformHtml(TextView view, String html) {
        // The movement method is set even for null HTML; without it, links show but do not react
        // to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return html == null ? "" : Html.fromHtml(html);
    }
}
