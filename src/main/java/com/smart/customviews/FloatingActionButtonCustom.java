/*
 * A plain AppCompat button with the two standard view constructors, used as an action view inside
 * the menu; it adds no behaviour of its own.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * One labelled action of a FloatingActionMenu.
 */
public class FloatingActionButtonCustom extends AppCompatButton {

    public FloatingActionButtonCustom(Context context) {
        super(context);
    }

    public FloatingActionButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
