package com.soltadex.src;

import com.smart.framework.SmartActivity;

/**
 * Base of the sign-in screens.
 */
public abstract class SoltadexCoreMaster extends SmartActivity {
}
