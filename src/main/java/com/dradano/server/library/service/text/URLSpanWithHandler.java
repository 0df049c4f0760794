/*
 * Copies an existing URLSpan's URL and, on click, asks the LinkHandler first. URLSpan's default
 * click runs only when the handler returns false.
 */
package com.dradano.server.library.service.text;

import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A link that its handler may take over.
 */
public class URLSpanWithHandler extends URLSpan {

    private final LinkHandler handler;

    public URLSpanWithHandler(URLSpan span, LinkHandler handler) {
        super(span.getURL());
        this.handler = handler;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (!handler.onLinkClicked(getURL())) {
            super.onClick(widget);
        }
    }

}
