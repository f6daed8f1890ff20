/*
 * A thin AppCompat check box subclass with the two standard constructors, giving layouts an
 * app-specific type; it adds no behaviour.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * A check box of the app's screens.
 */
public class SmartCheckBox extends AppCompatCheckBox {

    public SmartCheckBox(Context context) {
        super(context);
    }

    public SmartCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
