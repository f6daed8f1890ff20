package com.smart.framework;

/**
 * The privacy label chosen in the privacy dialog.
 */
public interface PrivacyListener {

    void onClick(String privacyLabel);
}
