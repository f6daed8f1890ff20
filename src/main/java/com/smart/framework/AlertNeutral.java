package com.smart.framework;

import android.content.DialogInterface;

/**
 * The one answer of an OK dialog (SmartUtils.getOKDialog).
 */
public interface AlertNeutral {

    void NeutralMathod(DialogInterface dialog, int which);
}
