/*
 * A thin AppCompat spinner subclass with the two standard constructors, giving layouts an
 * app-specific type; it adds no behaviour.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A spinner of the app's screens.
 */
public class SmartSpinner extends AppCompatSpinner {

    public SmartSpinner(Context context) {
        super(context);
    }

    public SmartSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
