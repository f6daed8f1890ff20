/*
 * A thin AppCompat edit text subclass with the two standard constructors, giving layouts an
 * app-specific type; it adds no behaviour.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * A text field of the app's screens.
 */
public class SmartEditText extends AppCompatEditText {

    public SmartEditText(Context context) {
        super(context);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
