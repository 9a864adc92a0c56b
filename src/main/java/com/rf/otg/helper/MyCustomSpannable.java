/*
 * A ClickableSpan whose own tap does nothing, so by itself it only gives its phrase the default
 * link look of colour and underline. Subclasses supply the behaviour.
 */
package com.rf.otg.helper;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link span for a phrase of a text. It draws as a link; screens override onClick to open what
 * the phrase names and updateDrawState to restyle it.
 */
public class MyCustomSpannable extends ClickableSpan {

    /**
     * @param text the phrase the span is set over; the caller places the span on it.
     */
    public MyCustomSpannable(String text) {
        super();
    }

    @Override
    public void onClick(View widget) {
        // A span that only highlights its phrase does nothing on a tap.
    }
}
