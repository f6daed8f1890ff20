/*
 * Reuses the discussion detail screen for announcements: the three overrides change the server
 * task, the taskData id key and the intent extra that holds the id.
 */
package com.soltadex.deeplinkin;

/**
 * One group announcement (IN_ANNOUNCEMENT_ID of the group IN_GROUPID).
 */
public class JomGroupAnnouncementDetailsActivity extends JomGroupDiscussionDetailsActivity {

    @Override
    protected String getTask() {
        return "announcementDetail";
    }

    @Override
    protected String getIdKey() {
        return "announcementID";
    }

    @Override
    protected String getIdExtra() {
        return "IN_ANNOUNCEMENT_ID";
    }
}
