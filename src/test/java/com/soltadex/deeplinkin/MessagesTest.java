/*
 * Robolectric tests cover messaging: the messages tab, composing, one conversation with text,
 * image, file and audio sends, removal, muting, leaving and deleting chats, adding people, and the
 * sent-messages list. Each test logs in as alice and builds a screen from a hand-made intent or
 * from one taken off the shadow's queue of started activities. It then acts on views or menu
 * items, waits for list counts, and checks the records in backend.state. Storage and audio
 * permissions are granted before each test, so screens that read, write or record find them
 * already granted.
 */
package com.soltadex.deeplinkin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.smart.customviews.AudioRecordView;
import com.soltadex.AppTestSupport;
import com.soltadex.model.ChatConversationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestSupport {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Treats a list with no adapter yet as 0 rows, so waitFor conditions can be polled before the
     * first load sets one.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Builds the intent a conversation screen reads: chat id, mute flag "0" and participant ids as
     * a string array list. For example, chat("1", "1", "2") is chat 1 between users 1 and 2.
     */
    private static Intent chat(String id, String... users) {
        return new Intent().putExtra("IN_CHAT_ID", id).putExtra("IN_IS_MUTE", "0").putStringArrayListExtra("IN_USER_IDS", new ArrayList<>(Arrays.asList(users)));
    }

    /**
     * Gives the newest entry of the backend messages list; on an empty list index -1 is read and
     * it throws.
     */
    private JSONObject lastMessage() throws Exception {
        JSONArray messages = backend.state.list("messages");
        return messages.getJSONObject(messages.length() - 1);
    }

    @Test
    public void messagesTabOpensConversationsAndReloadsAfterComposing() throws Exception {
        JomHomeActivity home = Robolectric.buildActivity(JomHomeActivity.class, logIn("alice", "alice123")).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        final RecyclerView list = (RecyclerView) fragment(home, JomMessagesFragment.class).getView().findViewById(R.id.rvConversationList);
        // Alice sees two conversations; the first is chat 2, showing the other two names, and
        // clicking it passes the chat id, mute flag "0" and all three user ids.
        waitFor(() -> count(list) == 2);
        assertEquals("Bob Brewer, Carol Carter", text(row(list, 0), R.id.txtUserName));
        row(list, 0).performClick();
        Intent conversation = shadowOf(home).getNextStartedActivity();
        assertEquals("2", conversation.getStringExtra("IN_CHAT_ID"));
        assertEquals("0", conversation.getStringExtra("IN_IS_MUTE"));
        assertEquals(Arrays.asList("1", "2", "3"), conversation.getStringArrayListExtra("IN_USER_IDS"));

        // Compose is started for a result, so its intent comes from the for-result queue and is
        // built as its own activity. Its result is handed back to home with receiveResult, and the
        // list must then reload to 3 rows with the new message first.
        home.findViewById(R.id.fabComposeMessage).performClick();
        Intent composeIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        JomMessageComposeActivity compose = Robolectric.buildActivity(JomMessageComposeActivity.class, composeIntent).setup().get();
        final RecyclerView friends = (RecyclerView) compose.findViewById(R.id.rvComposeFriends);
        waitFor(() -> count(friends) == 2);
        ((android.widget.CheckBox) row(friends, 1).findViewById(R.id.chkSelectFriend)).setChecked(true);
        ((EditText) compose.findViewById(R.id.edtComposeMessage)).setText("Lunch tomorrow?");
        // The send handler is called directly with a RoboMenuItem carrying the send id.
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        shadowOf(home).receiveResult(composeIntent, Activity.RESULT_OK, null);
        waitFor(() -> count(list) == 3);
        assertEquals("Lunch tomorrow?", text(row(list, 0), R.id.txtMessage));
    }

    @Test
    public void composeNeedsARecipientAndText() throws Exception {
        logIn("alice", "alice123");
        // Eleven extra friendships, for users 6 to 16, give alice 13 selectable friends.
        for (int user = 6; user <= 16; user++) {
            backend.state.list("friendships").put(new JSONObject().put("a", "1").put("b", String.valueOf(user)));
        }
        final JomMessageComposeActivity compose = Robolectric.buildActivity(JomMessageComposeActivity.class).setup().get();
        final RecyclerView friends = (RecyclerView) compose.findViewById(R.id.rvComposeFriends);
        waitFor(() -> count(friends) == 13);
        ((EditText) compose.findViewById(R.id.edtComposeMessage)).setText("Hello");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // With text but no recipient, a choose-recipient message must appear. With a recipient but
        // empty text, the field error is set instead. Neither case sends, so the chat count stays
        // at 2.
        waitFor(() -> shows(compose.findViewById(android.R.id.content), compose.getString(R.string.choose_recipient)));
        ((android.widget.CheckBox) row(friends, 0).findViewById(R.id.chkSelectFriend)).setChecked(true);
        ((EditText) compose.findViewById(R.id.edtComposeMessage)).setText("");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals(compose.getString(R.string.validation_value_required), ((EditText) compose.findViewById(R.id.edtComposeMessage)).getError());
        assertEquals(2, backend.state.list("chats").length());
    }

    @Test
    public void conversationSendsShowsDeletesMutesAndLeaves() throws Exception {
        logIn("alice", "alice123");
        final JomMessageConversations conversation = Robolectric.buildActivity(JomMessageConversations.class, chat("1", "1", "2")).setup().get();
        final RecyclerView list = (RecyclerView) conversation.findViewById(R.id.rvConversations);
        // Chat 1 opens with three messages; rows 0 and 2 share a view type while row 1 has
        // another, so rows use different layouts depending on the message.
        waitFor(() -> count(list) == 3);
        assertEquals(list.getAdapter().getItemViewType(0), list.getAdapter().getItemViewType(2));
        assertTrue(list.getAdapter().getItemViewType(1) != list.getAdapter().getItemViewType(0));

        AudioRecordView composer = (AudioRecordView) conversation.findViewById(R.id.recordingView);
        composer.getMessageView().setText("See you soon");
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 4);
        assertEquals("See you soon", lastMessage().getString("content"));

        // A 20 by 20 PNG written to the cache dir is returned as the result of the photo button's
        // for-result request, and it goes out with the next send as an image attachment.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        conversation.findViewById(R.id.btnPostPhoto).performClick();
        shadowOf(conversation).receiveResult(shadowOf(conversation).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 5);
        assertEquals("image", lastMessage().getJSONObject("attachment").getString("type"));

        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(document)) {
            out.write("%PDF-1.4 plan".getBytes("UTF-8"));
        }
        // The file result is delivered by calling onActivityResult with request code 3 directly,
        // without a started intent, and the next send carries it as a file attachment.
        conversation.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 6);
        assertEquals("file", lastMessage().getJSONObject("attachment").getString("type"));

        recordClip(conversation, conversation);
        waitFor(() -> count(list) == 7);
        // The recorded clip is sent as an attachment whose file name ends in _rec.mp3.
        assertTrue(lastMessage().getJSONObject("attachment").getString("file").endsWith("_rec.mp3"));

        row(list, 2).findViewById(R.id.imgAttached).performClick();
        Intent fullScreen = shadowOf(conversation).getNextStartedActivity();
        assertEquals(JomImageFullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());

        String clip = backend.url() + "files/clip.3gp";
        // The media shadow is told the clip at this URL lasts 3000 ms with no preparation delay.
        // After 4 s of idling, playback has ended, and the next tap must give a new player that is
        // playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 4).findViewById(R.id.play_pause).performClick();
        final ChatConversationAdapter adapter = (ChatConversationAdapter) list.getAdapter();
        waitFor(() -> adapter.getMediaPlayer() != null && adapter.getMediaPlayer().isPlaying());
        // Played to its end, one tap plays it again.
        final android.media.MediaPlayer first = adapter.getMediaPlayer();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        row(list, 4).findViewById(R.id.play_pause).performClick();
        waitFor(() -> adapter.getMediaPlayer() != first && adapter.getMediaPlayer().isPlaying());

        // Removing row 0 and confirming the dialog drops the count from 7 to 6.
        row(list, 0).findViewById(R.id.btnRemoveMessage).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> count(list) == 6);

        // A clip too short to send is not attached to the next text, and a cancelled one frees the recorder.
        recordClip(conversation, conversation, 0);
        composer.getMessageView().setText("Just text");
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 7);
        assertTrue(lastMessage().isNull("attachment"));
        // onRecordingStarted creates the recorder held in myAudioRecorder; it is captured before
        // cancelling so its released state can still be checked.
        conversation.onRecordingStarted();
        android.media.MediaRecorder recorder = conversation.myAudioRecorder;
        conversation.onRecordingCanceled();
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // getNextStartedActivity removes each entry it returns, so the loop empties the queue.
        while (shadowOf(conversation).getNextStartedActivity() != null) {
            // Screens opened earlier in this test are not what the mute restarts.
        }
        // The confirmed mute starts the conversation again with IN_IS_MUTE set to "1" and the same
        // two user ids.
        conversation.onOptionsItemSelected(new RoboMenuItem(R.id.action_mute_notification));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(conversation).peekNextStartedActivity() != null);
        Intent muted = shadowOf(conversation).getNextStartedActivity();
        assertEquals("1", muted.getStringExtra("IN_IS_MUTE"));
        assertEquals(2, muted.getStringArrayListExtra("IN_USER_IDS").size());

        // Leaving group chat 2 returns to home and must leave two of its three participants.
        final JomMessageConversations group = Robolectric.buildActivity(JomMessageConversations.class, chat("2", "1", "2", "3")).setup().get();
        waitFor(() -> count((RecyclerView) group.findViewById(R.id.rvConversations)) == 2);
        group.onOptionsItemSelected(new RoboMenuItem(R.id.action_leave_group));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForNext(group, JomHomeActivity.class);
        assertEquals(2, backend.state.find("chats", "id", "2").getJSONArray("participants").length());

        // Deleting chat 1 also returns to home, and one participant remains on the backend record.
        conversation.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_chat));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForNext(conversation, JomHomeActivity.class);
        assertEquals(1, backend.state.find("chats", "id", "1").getJSONArray("participants").length());
    }

    @Test
    public void addPeopleMakesAGroupOfTheConversation() throws Exception {
        logIn("alice", "alice123");
        // The same eleven extra friendships are added, so the friend picker has more than one
        // page.
        for (int user = 6; user <= 16; user++) {
            backend.state.list("friendships").put(new JSONObject().put("a", "1").put("b", String.valueOf(user)));
        }
        JomConversationAddMember add = Robolectric.buildActivity(JomConversationAddMember.class, chat("1", "1", "2")).setup().get();
        final RecyclerView friends = (RecyclerView) add.findViewById(R.id.rvSelectFriends);
        // The first page shows 9 friends. The result of row(friends, 8) is unused, and the count
        // must then grow to 12.
        waitFor(() -> count(friends) == 9);
        row(friends, 8);
        waitFor(() -> count(friends) == 12);
        assertEquals("Erik Evans", text(row(friends, 0), R.id.txtUserName));
        // Ticking Erik and sending reopens chat 1, which now has three participants and the type
        // group.
        row(friends, 0).findViewById(R.id.chkSelectFriend).performClick();
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        JomMessageConversations back = waitForNext(add, JomMessageConversations.class);
        assertEquals("1", back.getIntent().getStringExtra("IN_CHAT_ID"));
        JSONObject chat = backend.state.find("chats", "id", "1");
        assertEquals(3, chat.getJSONArray("participants").length());
        assertEquals("group", chat.getString("type"));
    }

    @Test
    public void sentMessagesListRefreshDeleteAndOpenTheirConversation() throws Exception {
        JomHomeActivity home = Robolectric.buildActivity(JomHomeActivity.class, logIn("alice", "alice123")).setup().get();
        home.findViewById(R.id.fabSentMessage).performClick();
        // The sent list shows two threads, the newest being "Thanks Carol"; clicking row 1 opens
        // its conversation with three messages.
        JomSentMessagesActivity sent = openNext(home, JomSentMessagesActivity.class);
        final RecyclerView list = (RecyclerView) sent.findViewById(R.id.rvMessages);
        waitFor(() -> count(list) == 2);
        assertEquals("Thanks Carol", text(row(list, 0), R.id.txtMessage));

        row(list, 1).performClick();
        final JomMessageConversations opened = openNext(sent, JomMessageConversations.class);
        waitFor(() -> count((RecyclerView) opened.findViewById(R.id.rvConversations)) == 3);

        // Removing row 0 and confirming leaves one thread.
        row(list, 0).findViewById(R.id.btnRemoveThread).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> count(list) == 1);

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) sent.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read from the private mListener field of SwipeRefreshLayout and
        // called directly. Before that, the first sentRemoved entry is dropped from backend state,
        // so the refresh must show 2 threads again.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        backend.state.list("sentRemoved").remove(0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> count(list) == 2);
    }
}
