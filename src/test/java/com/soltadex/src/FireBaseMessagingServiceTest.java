/*
 * Tests how push messages become notifications and where tapping them leads. The push helper feeds
 * the Robolectric-built service a RemoteMessage holding a type and a JSON details string. It then
 * finds the notification the service posted through the shadow NotificationManager, using the
 * service's private static count minus one as the id. It returns the intent wrapped in that
 * notification, and opens checks the intent's target screen and string extras. A second part opens
 * a live conversation and checks that a chat push sends one REFRESH_MESSAGE_CONVERSATION local
 * broadcast and that the open list gains the new message.
 */
package com.soltadex.src;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.soltadex.AppTestSupport;
import com.soltadex.deeplinkin.JomAlbumsDetailActivity;
import com.soltadex.deeplinkin.JomEventDetailActivity;
import com.soltadex.deeplinkin.JomGroupAnnouncementDetailsActivity;
import com.soltadex.deeplinkin.JomGroupDetailActivity;
import com.soltadex.deeplinkin.JomGroupDiscussionDetailsActivity;
import com.soltadex.deeplinkin.JomMessageConversations;
import com.soltadex.deeplinkin.JomNotificationsDetailsActivity;
import com.soltadex.deeplinkin.JomProfileActivity;
import com.soltadex.deeplinkin.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMessagingServiceTest extends AppTestSupport {

    /**
     * Set by each push call to the pending intent of the notification it found, so a test can
     * check that intent's flags after push has returned.
     */
    private android.app.PendingIntent opened;

    /**
     * Created through Robolectric, so onCreate has already run; this one instance handles every
     * push in a test.
     */
    private final FireBaseMessagingService service = Robolectric.buildService(FireBaseMessagingService.class).create().get();

    /** Delivers a push of the type and details, and gives the intent its notification opens. */
    private Intent push(String type, String details, boolean withNotificationPart) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("details", details);
        data.put("title", "Soltadex");
        data.put("message", "Something happened");
        // The flag only chooses whether the message has a notification part; the data map is the
        // same either way. Most cases pass true, and the event case passes false to cover a
        // data-only push.
        service.onMessageReceived(withNotificationPart ? new RemoteMessage(data, "Soltadex", "Something happened") : new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the private static count by reflection, so the lookup assumes the newest
        // notification was posted under id count - 1; for example, if count reads 5 after the
        // push, notification 4 is fetched.
        java.lang.reflect.Field count = FireBaseMessagingService.class.getDeclaredField("count");
        count.setAccessible(true);
        Notification last = shadowOf(manager).getNotification((Integer) count.get(null) - 1);
        opened = last.contentIntent;
        // The shadow returns the Intent the PendingIntent was built from, so its component and
        // extras can be read directly.
        return shadowOf(last.contentIntent).getSavedIntent();
    }

    /**
     * extras are alternating key and value pairs: ("IN_EVENT_ID", "101") means
     * getStringExtra("IN_EVENT_ID") must equal "101". An odd number of strings makes extras[i + 1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private static void opens(Intent intent, Class<?> screen, String... extras) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
        }
    }

    @Test
    public void eachTypeFamilyOpensItsScreenAndMessagesReloadTheOpenConversation() throws Exception {
        // A system.messaging push leads to an intent with no explicit component, and the next line
        // checks that its pending intent was made immutable.
        assertNull(push("system.messaging", "{}", true).getComponent());
        org.junit.Assert.assertTrue(shadowOf(opened).isImmutable());
        opens(push("events.sendmail", "{\"eventID\":\"101\"}", false), JomEventDetailActivity.class, "IN_EVENT_ID", "101");
        opens(push("groups.member.approved", "{\"groupID\":\"2\"}", true), JomGroupDetailActivity.class, "IN_GROUP_ID", "2");
        opens(push("groups.create.discussion", "{\"groupID\":\"2\",\"discussionID\":\"1\"}", true), JomGroupDiscussionDetailsActivity.class, "IN_GROUPID", "2", "IN_DISCUSSION_ID", "1");
        opens(push("groups.create.news", "{\"groupID\":\"2\",\"announcementID\":\"1\"}", true), JomGroupAnnouncementDetailsActivity.class, "IN_ANNOUNCEMENT_ID", "1");
        opens(push("profile.activity.add.comment", "{\"actID\":\"1\"}", true), JomNotificationsDetailsActivity.class, "ACTIVITY_ID", "1");
        opens(push("friends.request.connection", "{\"actorID\":\"3\"}", true), JomProfileActivity.class, "IN_USERID", "3");
        opens(push("videos.like", "{\"videoID\":\"1\",\"groupID\":\"2\"}", true), JomNotificationsDetailsActivity.class, "IN_VIDEO_ID", "1", "IN_GROUPID", "2");
        // The photo case expects IN_USERID to be "0" even though its details carry no user id.
        opens(push("photos.like", "{\"albumID\":\"1\"}", true), JomAlbumsDetailActivity.class, "IN_ALBUM_ID", "1", "IN_USERID", "0");
        opens(push("comments.like", "{\"actID\":\"1\"}", true), JomNotificationsDetailsActivity.class, "ACTIVITY_ID", "1");

        // The conversation part runs signed in as alice. The storage and audio permissions are
        // granted before the screen is set up.
        logIn("alice", "alice123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        ArrayList<String> users = new ArrayList<>();
        users.add("1");
        users.add("2");
        JomMessageConversations conversation = Robolectric.buildActivity(JomMessageConversations.class,
                new Intent().putExtra("IN_CHAT_ID", "1").putExtra("IN_IS_MUTE", "0").putStringArrayListExtra("IN_USER_IDS", users)).setup().get();
        final RecyclerView list = (RecyclerView) conversation.findViewById(R.id.rvConversations);
        // Waiting for the first three messages to load ensures that the later count of 4 can only
        // come from the pushed message.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // A one-element array, because the anonymous receiver can only capture effectively final
        // locals but still needs to change the count.
        final int[] refreshes = {0};
        // Registered after the screen has loaded and before the push, so the counter sees only the
        // broadcast the push causes.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("REFRESH_MESSAGE_CONVERSATION"));
        // Message 99 is stored on the backend before the push, so a reload caused by the push can
        // fetch it.
        backend.state.list("messages").put(new JSONObject().put("id", "99").put("chat_id", "1").put("user_id", "2")
                .put("content", "Are you there?").put("created_at", "1765000900").put("attachment", JSONObject.NULL));
        Intent open = push("inbox.create.message", "{\"chat_id\":\"1\",\"messageID\":\"99\",\"recipientCount\":\"1\",\"msgBody\":\"Are you there?\"}", true);
        opens(open, JomMessageConversations.class, "IN_CHAT_ID", "1");
        // Exactly one refresh broadcast is expected, and then the open list must grow from 3 to 4
        // items.
        waitFor(() -> refreshes[0] == 1);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
    }
}
