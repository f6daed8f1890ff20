/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications that open the matching
 * in-app screen. onMessageReceived takes the title and body from the notification payload or the
 * data map and hands them, with the data map, to sendNotification. sendNotification picks a target
 * activity from the data "type", copies ids out of the JSON string in "details" into that
 * activity's intent extras, and posts the notification. It uses a support-library notification
 * below Android O and a channel-based one from O on. The static count is shared across calls and
 * serves as both the PendingIntent request code and the notification id, so each push gets its own
 * entry.
 */
package com.soltadex.src;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soltadex.deeplinkin.JomAlbumsDetailActivity;
import com.soltadex.deeplinkin.JomEventDetailActivity;
import com.soltadex.deeplinkin.JomGroupAnnouncementDetailsActivity;
import com.soltadex.deeplinkin.JomGroupDetailActivity;
import com.soltadex.deeplinkin.JomGroupDiscussionDetailsActivity;
import com.soltadex.deeplinkin.JomMessageConversations;
import com.soltadex.deeplinkin.JomNotificationsDetailsActivity;
import com.soltadex.deeplinkin.JomProfileActivity;
import com.soltadex.deeplinkin.R;
import com.smart.framework.Constants;

import java.util.Map;

import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService implements Constants {

    /**
     * Log tag for the title, body and data lines written on each received message.
     */
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Static, so it keeps counting across messages for as long as the process lives and starts
     * again from 0 in a new process. The first push uses id 0, the next id 1, and so on.
     */
    private static int count = 0;
    /**
     * The same id is used to create the channel and to tag the O-and-later notification. On O and
     * later a notification whose channel id was never created is not shown, so the two must stay
     * equal.
     */
    String CHANNEL_ID = "channel_01";
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // getData() is used as a map here and in sendNotification. The title and body come from
        // the notification payload, or from the data map's "title" and "message" for a data-only
        // message.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // When a notification payload is present, its title is used even if it is null, and the
        // data map is not consulted for the title or body.
        String title = notification != null ? notification.getTitle() : remoteMessage.getData().get("title");
        String body = notification != null ? notification.getBody() : remoteMessage.getData().get("message");
        // The full data map is logged as well as the title and body, because routing depends on
        // its "type" and "details" entries.
        Log.e("****", ""+remoteMessage.getData().toString());
        Log.e(TAG, "Notification Message TITLE: " + title);
        Log.e(TAG, "Notification Message BODY: " + body);
        Log.e(TAG, "Notification Message DATA: " + remoteMessage.getData().toString());
        sendNotification(title, body, remoteMessage.getData());
    }

    /**
     * Leaves pendingIntent null when "type" is absent, when the type matches no branch, or when
     * parsing throws. The notification is then still posted, just without a content intent.
     */
    private void sendNotification(String title, String messageBody, Map<String, String> data) {

        PendingIntent pendingIntent = null;
        if (data.get("type") != null) {

                    if (data.get("type").equalsIgnoreCase("system.messaging")||data.get("type").equalsIgnoreCase("videos.convert.success")||data.get("type").equalsIgnoreCase("user.online")) {
                        // The request code is the notification's id, so no other notification's
                        // intent is replaced; the empty intent can't be filled in by another app.
                        pendingIntent = PendingIntent.getActivity(this, count, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    } else {
                        try {
                            // Parsed once, before any type test, because every branch below reads
                            // ids from it. Malformed details throw here, the catch below prints
                            // the stack trace, and routing is skipped.
                            JSONObject jsonObject = new JSONObject(data.get("details"));
                            if (data.get("type").equalsIgnoreCase("events.wall.create") || data.get("type").equalsIgnoreCase("events.invite") || data.get("type").equalsIgnoreCase("groups.create.event") || data.get("type").equalsIgnoreCase("events.invitation.approved") || data.get("type").equalsIgnoreCase("event.notify.creator")
                                || data.get("type").equalsIgnoreCase("events.activity.add.comment") || data.get("type").equalsIgnoreCase("events.wall.create") || data.get("type").equalsIgnoreCase("events.submit.wall.comment") || data.get("type").equalsIgnoreCase("events.activity.reply.comment") || data.get("type").equalsIgnoreCase("events.sendmail")) {
                                Intent eventIntent = new Intent(this, JomEventDetailActivity.class);
                                eventIntent.putExtra("IN_EVENT_ID", jsonObject.getString("eventID"));
                                // With a distinct request code per push, each PendingIntent is
                                // separate. FLAG_UPDATE_CURRENT only matters if a code is reused,
                                // for example after count restarts at 0, in which case the older
                                // intent's extras are replaced.
                                pendingIntent = PendingIntent.getActivity(this, count, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            } else if (data.get("type").equalsIgnoreCase("groups.wall.create") || data.get("type").equalsIgnoreCase("groups.member.approved") || data.get("type").equalsIgnoreCase("groups.member.join") || data.get("type").equalsIgnoreCase("groups.activity.add.comment") || data.get("type").equalsIgnoreCase("groups.sendmail") || data.get("type").equalsIgnoreCase("groups.notify.creator")) {
                                Intent groupIntent = new Intent(this, JomGroupDetailActivity.class);
                                // The group detail screen gets its id under IN_GROUP_ID, while the
                                // discussion and announcement screens below get IN_GROUPID.
                                groupIntent.putExtra("IN_GROUP_ID", jsonObject.getString("groupID"));
                                pendingIntent = PendingIntent.getActivity(this, count, groupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            } else if(data.get("type").equalsIgnoreCase("groups.create.discussion")||data.get("type").equalsIgnoreCase("groups.discussion.reply")||data.get("type").equalsIgnoreCase("groups.discussion.newfile")){
                                Intent groupIntent = new Intent(this, JomGroupDiscussionDetailsActivity.class);
                                groupIntent.putExtra("IN_GROUPID", jsonObject.getString("groupID"));
                                // Both groupID and discussionID are required. If getString finds
                                // either key missing it throws JSONException, and no intent is
                                // set.
                                groupIntent.putExtra("IN_DISCUSSION_ID", jsonObject.getString("discussionID"));
                                pendingIntent = PendingIntent.getActivity(this, count, groupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            else if (data.get("type").equalsIgnoreCase("groups.create.news")) {
                                Intent groupIntent = new Intent(this, JomGroupAnnouncementDetailsActivity.class);
                                groupIntent.putExtra("IN_GROUPID", jsonObject.getString("groupID"));
                                // Opens the announcement screen for a "groups.create.news" push,
                                // using the group id and the announcement id.
                                groupIntent.putExtra("IN_ANNOUNCEMENT_ID", jsonObject.getString("announcementID"));
                                pendingIntent = PendingIntent.getActivity(this, count, groupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            } else if (data.get("type").equalsIgnoreCase("inbox.create.message")) {
                                try {
                                    // The broadcast goes only to receivers registered in this
                                    // app's process for that action. It is sent before the intent
                                    // is built, so it still goes out even if a key below is
                                    // missing. It has its own try so a failure in it doesn't stop
                                    // the routing.
                                    Intent intent = new Intent("REFRESH_MESSAGE_CONVERSATION");
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent conversationIntent = new Intent(this, JomMessageConversations.class);
                                // All four keys, messageID, recipientCount, msgBody and chat_id,
                                // must be present. The message body is passed as the subject
                                // extra.
                                conversationIntent.putExtra("IN_MESSAGE_ID", jsonObject.getString("messageID"));
                                conversationIntent.putExtra("IN_RECIPIENT_COUNT", jsonObject.getString("recipientCount"));
                                conversationIntent.putExtra("IN_SUBJECT", jsonObject.getString("msgBody"));
                                conversationIntent.putExtra("IN_CHAT_ID", jsonObject.getString("chat_id"));
                                pendingIntent = PendingIntent.getActivity(this, count, conversationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            } else if (data.get("type").equalsIgnoreCase("profile.activity.add.comment") || data.get("type").equalsIgnoreCase("profile.activity.reply.comment")) {
                                Intent profileIntent = new Intent(this, JomNotificationsDetailsActivity.class);
                                // Comment activity on a profile opens the notification detail
                                // screen by activity id, not the profile itself.
                                profileIntent.putExtra("ACTIVITY_ID", jsonObject.getString("actID"));
                                pendingIntent = PendingIntent.getActivity(this, count, profileIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            } else if (data.get("type").equalsIgnoreCase("friends.create.connection") || data.get("type").equalsIgnoreCase("profile.like")||data.get("type").equalsIgnoreCase("friends.request.connection")) {
                                Intent profileIntent = new Intent(this, JomProfileActivity.class);
                                // Only the connection types carry an actor id. A "profile.like"
                                // push opens the profile screen with no IN_USERID extra.
                                if(data.get("type").equalsIgnoreCase("friends.create.connection") || data.get("type").equalsIgnoreCase("friends.request.connection")){
                                    profileIntent.putExtra("IN_USERID", jsonObject.getString("actorID"));
                                }
                                pendingIntent = PendingIntent.getActivity(this, count, profileIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            } else if (data.get("type").equalsIgnoreCase("videos.tagging") || data.get("type").equalsIgnoreCase("video.comment") || data.get("type").equalsIgnoreCase("profile.status.update") || data.get("type").equalsIgnoreCase("videos.like") || data.get("type").equalsIgnoreCase("groups.create.video") || data.get("type").equalsIgnoreCase("videos.reply.wall") || data.get("type").equalsIgnoreCase("videos.submit.wall")) {
                                Intent videoIntent = new Intent(this, JomNotificationsDetailsActivity.class);
                                // videoID is required, while groupID and eventID are added only
                                // when has() finds them. A video posted to a group or event
                                // therefore carries its context, and a profile video still routes.
                                videoIntent.putExtra("IN_VIDEO_ID", jsonObject.getString("videoID"));
                                if(jsonObject.has("groupID")){
                                    videoIntent.putExtra("IN_GROUPID", jsonObject.getString("groupID"));
                                }
                                if(jsonObject.has("eventID")){
                                    videoIntent.putExtra("IN_EVENT_ID", jsonObject.getString("eventID"));
                                }
                                pendingIntent = PendingIntent.getActivity(this, count, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            } else if (data.get("type").equalsIgnoreCase("photos.submit.wall") || data.get("type").equalsIgnoreCase("photos.reply.wall") || data.get("type").equalsIgnoreCase("photos.tagging") || data.get("type").equalsIgnoreCase("photos.like") || data.get("type").equalsIgnoreCase("groups.create.album")) {
                                Intent albumIntent = new Intent(this, JomAlbumsDetailActivity.class);
                                // The user id extra is always the literal "0" here. Only the album
                                // id comes from the payload.
                                albumIntent.putExtra("IN_USERID", "0");
                                albumIntent.putExtra("IN_ALBUM_ID", jsonObject.getString("albumID"));
                                pendingIntent = PendingIntent.getActivity(this, count, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            } else if (data.get("type").equalsIgnoreCase("comments.like")|| data.get("type").equalsIgnoreCase("profile.stream.like")) {
                                Intent albumIntent = new Intent(this, JomNotificationsDetailsActivity.class);
                                // Both like types route by activity id to the same detail screen
                                // as the profile comment branch.
                                albumIntent.putExtra("ACTIVITY_ID", jsonObject.getString("actID"));
                                pendingIntent = PendingIntent.getActivity(this, count, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // One default notification sound is looked up and reused by both the compat
                // notification and the channel-based builder.
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
               // This is built on every API level but posted only below O. On O and later the
               // notification built on the channel is posted instead.
               Notification compatNotification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setSound(defaultSoundUri)
                        .setContentText(messageBody)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent).build();

                // getSystemService can return null, so both posting paths check the manager before
                // calling notify or creating the channel.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From O on, notifications must name a channel, so the compat notification built
                // above is not posted on this path.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Oreo notification code
                    Notification.Builder channelBuilder = new Notification.Builder(this).setContentTitle("Deeplinkin")
                            .setContentText(title)
                            .setSound(defaultSoundUri)
                            .setContentText(messageBody)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setChannelId(CHANNEL_ID)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

                    Notification channelNotification = channelBuilder.build();
                    channelNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The channel is created on every push. Creating an existing channel id again
                    // doesn't reset the importance the user has for it, so changes to these
                    // settings reach only installs that have not created the channel yet.
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_HIGH);

                    // Configure the notification channel.
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    // The pattern is in milliseconds: a 0 ms delay, 1000 ms on, 500 ms off, then
                    // 1000 ms on.
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(false);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                        // Posting with count as the id keeps earlier notifications in the shade
                        // instead of replacing them.
                        notificationManager.notify(count, channelNotification);
                    }


            } else{
                if (notificationManager != null) {
                    // Below O the compat notification is posted under the same count id that the O
                    // path would use.
                    notificationManager.notify(count, compatNotification);
                }
            }
                // The increment is outside both branches, so count advances even when the manager
                // was null and nothing was posted. This keeps request codes and ids one-to-one
                // with received messages.
                count +=1;
    }
}
