package com.smart.common;

/**
 * What the user wrote in the announcement or discussion dialog.
 */
public interface AnnouncementAndDiscussionListener {

    void onClick(String title, String message, String file);
}
