/*
 * A thin AppCompat button subclass with the two standard constructors, giving layouts an
 * app-specific type; it adds no behaviour.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button of the app's screens.
 */
public class SmartButton extends AppCompatButton {

    public SmartButton(Context context) {
        super(context);
    }

    public SmartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
