/*
 * A thin AppCompat text view subclass with the two standard constructors, giving layouts an
 * app-specific type; it adds no behaviour.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view of the app's screens.
 */
public class SmartTextView extends AppCompatTextView {

    public SmartTextView(Context context) {
        super(context);
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
