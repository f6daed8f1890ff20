package com.smart.common;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable part of a text, in the given colour, underlined or not.
 */
public abstract class IjoomerSpannable extends ClickableSpan {

    private final int color;
    private final boolean underline;

    public IjoomerSpannable(int color, boolean underline) {
        this.color = color;
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(color);
        paint.setUnderlineText(underline);
    }

    @Override
    public abstract void onClick(View widget);
}
