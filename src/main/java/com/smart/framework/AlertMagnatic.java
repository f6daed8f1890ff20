package com.smart.framework;

import android.content.DialogInterface;

/**
 * Answers of a confirm dialog (SmartUtils.getConfirmDialog).
 */
public interface AlertMagnatic {

    void PositiveMethod(DialogInterface dialog, int id);

    void NegativeMethod(DialogInterface dialog, int id);
}
