package com.smart.customviews;

/**
 * The value chosen in one of SmartUtils' pickers.
 */
public interface CustomClickListener {

    void onClick(String value);
}
