/*
 * Robolectric tests drive the wall screens from end to end: the activity stream on the home
 * screen, the comments screen, the likes list, the wall post composer, the link check and the
 * activity details screen. Each test logs a member in, builds the activity, clicks its views, then
 * waits for the RecyclerView adapter or the backend's stored JSON to change. It then checks both
 * the rows shown and the records the backend kept. When a screen starts another one, the test
 * checks the started intent and feeds back that screen's answer with receiveResult. Permissions
 * are granted before every test, so the storage, microphone and location steps are allowed.
 */
package com.soltadex.deeplinkin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.smart.customviews.AudioRecord.AudioRecordViewComment;
import com.smart.framework.SmartUtils;
import com.soltadex.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallTest extends AppTestSupport {

    @Before
    public void grantPermissions() {
        // The permissions are granted on the Robolectric application before each test, because the
        // photo, audio recording and place steps below use storage, the microphone and fine
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns 0 while the list has no adapter yet, so waitFor conditions can poll a list whose
     * data has not arrived without dereferencing a null adapter.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Writes the bytes to a file of that name in the application's cache directory, replacing any
     * earlier one, and returns it; try-with-resources closes the stream before the file is handed
     * to a picker result.
     */
    private static File file(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Clicks the item at position in the list of the most recently shown AlertDialog, passing the
     * position as both position and id, then idles the main looper so the click handler and
     * anything it posts run before the test goes on.
     */
    private static void chooseDialogItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Looks up a comment record by id in the backend's stored comments; a null result is what the
     * delete check expects.
     */
    private JSONObject comment(String id) {
        return backend.state.find("comments", "id", id);
    }

    /**
     * Walks alice's activity stream. The first page holds 10 rows, and liking the top row stores
     * "1" in activity 12's likes. A result from the comments screen relabels the row, scrolling to
     * the end loads more rows, and a new post returned by the composer reloads the first page with
     * that post on top.
     */
    @Test
    public void activitiesTabPagesLikesAndOpensCommentsLikesPostsAndPlaces() throws Exception {
        JomHomeActivity home = Robolectric.buildActivity(JomHomeActivity.class, logIn("alice", "alice123")).setup().get();
        final RecyclerView list = (RecyclerView) fragment(home, JomActivitiesFragment.class).getView().findViewById(R.id.rvActivities);
        // Ten rows means the first page has loaded; every later check on row 0 relies on it.
        waitFor(() -> count(list) == 10);
        assertEquals("Bob shared a video", text(row(list, 0), R.id.txtActivityMessage));
        row(list, 0).findViewById(R.id.btnActivityLike).performClick();
        // The likes button text is the count followed directly by the likes label, so one like
        // reads "1" plus that string.
        waitFor(() -> ("1" + home.getString(R.string.txt_likes)).equals(text(row(list, 0), R.id.btnActivityLikes)));
        assertEquals("1", backend.state.find("activities", "id", "12").getJSONArray("likes").getString(0));

        row(list, 0).findViewById(R.id.btnActivityComments).performClick();
        Intent comments = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("12", comments.getStringExtra("IN_WALL_ID"));
        // The comments screen answers with a count of 5 and position 0, and the row at that
        // position must then show 5 with the comments label.
        shadowOf(home).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("IN_COMMENT_COUNT", 5).putExtra("IN_WALL_POSITION", 0));
        waitFor(() -> ("5" + home.getString(R.string.txt_comments)).equals(text(row(list, 0), R.id.btnActivityComments)));

        row(list, 0).findViewById(R.id.btnActivityLikes).performClick();
        assertEquals(JomWallOrActivityLikes.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Scrolling to row 9, the last of the first page, makes the count grow from 10 to 12, so
        // the next page adds two activities.
        list.scrollToPosition(9);
        waitFor(() -> count(list) == 12);
        // Row 11 is the last row loaded; its place opens a screen that gets the latitude as a
        // string extra.
        row(list, 11).findViewById(R.id.txtActivityPlace).performClick();
        Intent place = shadowOf(home).getNextStartedActivity();
        assertEquals("48.8566", place.getStringExtra("lat"));

        home.findViewById(R.id.btnPostOnWall).performClick();
        Intent post = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("profile", post.getStringExtra("IN_POST_TYPE"));
        // The new activity is put straight into the backend before the composer's OK result, so
        // the refresh that follows has a new top row to show.
        backend.state.list("activities").put(new JSONObject().put("id", "13").put("actor", "3").put("element", "profile").put("target", "3")
                .put("message", "Fresh post").put("date", "2026-12-16 08:00").put("attachment", new JSONObject().put("type", "text")).put("likes", new JSONArray()));
        shadowOf(home).receiveResult(post, Activity.RESULT_OK, null);
        // The count staying at 10 shows that the refresh replaces the first page rather than
        // appending to the rows already loaded.
        waitFor(() -> count(list) == 10 && "Fresh post".equals(text(row(list, 0), R.id.txtActivityMessage)));
    }

    /**
     * Covers the comments of wall item "1": empty and text sends, a photo, an audio clip, a clip
     * too short to attach, a cancelled recording, edits, a like, the likers and author screens, a
     * delete, unique ids, and the count handed back on Up.
     */
    @Test
    public void commentsAreWrittenEditedLikedAndDeleted() throws Exception {
        logIn("alice", "alice123");
        org.robolectric.android.controller.ActivityController<JomWallOrActivityComments> controller = Robolectric.buildActivity(JomWallOrActivityComments.class, new Intent().putExtra("IN_WALL_ID", "1").putExtra("IN_WALL_POSITION", 11)).setup();
        final JomWallOrActivityComments screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        waitFor(() -> count(list) == 2);
        // A row of a comment without likes, reused for one with a like, shows the count.
        RecyclerView.ViewHolder noLikes = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().onBindViewHolder(noLikes, 0);
        assertEquals(android.view.View.VISIBLE, noLikes.itemView.findViewById(R.id.txtCommentLikeCount).getVisibility());
        // Rebinding every row puts the right comment back into the reused holder before the later
        // row checks.
        list.getAdapter().notifyDataSetChanged();
        AudioRecordViewComment composer = (AudioRecordViewComment) screen.findViewById(R.id.recordingView);

        // An empty message is sent first; the wait for exactly 3 rows after the next send shows
        // that the empty one added nothing.
        composer.getMessageView().setText("");
        composer.getSendView().performClick();
        composer.getMessageView().setText("Nice place");
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 3);

        // A real 20 by 20 PNG is written to the cache directory, so the picker result points at an
        // image that can be decoded.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "view.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.btnPostPhoto).performClick();
        // The photo picker's answer is fed back with the file's URI, and the next send stores the
        // comment with an image path ending in view.png.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        composer.getMessageView().setText("The view");
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 4);
        JSONArray all = backend.state.list("comments");
        assertTrue(all.getJSONObject(all.length() - 1).getString("image").endsWith("view.png"));
        // The id is kept so this comment can be found again after editing removes its photo.
        final String viewId = all.getJSONObject(all.length() - 1).getString("id");

        // The recorded clip becomes a fifth row, and its stored file name ends in _rec.mp3.
        recordClip(screen, screen);
        waitFor(() -> count(list) == 5);
        JSONArray withClip = backend.state.list("comments");
        assertTrue(withClip.getJSONObject(withClip.length() - 1).getString("file").endsWith("_rec.mp3"));
        String clip = backend.url() + "files/" + withClip.getJSONObject(withClip.length() - 1).getString("file");
        // ShadowMediaPlayer needs media info registered for the clip's URL, here 3000 ms long,
        // before a player can prepare and play that source.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 4).findViewById(R.id.play_pause).performClick();
        // The screen's player is kept so the test can check it reached END after the screen is
        // destroyed.
        android.media.MediaPlayer player = screen.mediaPlayer;
        waitFor(player::isPlaying);

        // A clip too short to send is not attached to the next text, and a cancelled one frees the recorder.
        recordClip(screen, screen, 0);
        composer.getMessageView().setText("No clip here");
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 6);
        // The newest comment's file field is empty, so the zero-length clip was not attached to
        // the text.
        assertEquals("", backend.state.list("comments").getJSONObject(backend.state.list("comments").length() - 1).getString("file"));
        screen.onRecordingStarted();
        // The recorder is read after onRecordingStarted, so the test holds the one that the cancel
        // must leave released.
        android.media.MediaRecorder recorder = screen.myAudioRecorder;
        screen.onRecordingCanceled();
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // Editing the comment with the photo, cancelling the photo removes it.
        assertEquals("The view", text(row(list, 3), R.id.txtCommentTitle));
        row(list, 3).findViewById(R.id.btnEdit).performClick();
        screen.findViewById(R.id.btnCancel).performClick();
        // Sending right after the photo is cancelled saves the edit, and the stored image of the
        // kept comment id becomes empty.
        composer.getSendView().performClick();
        waitFor(() -> comment(viewId).getString("image").isEmpty());

        // Row 1 is comment "2"; its new text is checked in the stored record rather than in the
        // row.
        row(list, 1).findViewById(R.id.btnEdit).performClick();
        composer.getMessageView().setText("Wish I had been there");
        composer.getSendView().performClick();
        waitFor(() -> "Wish I had been there".equals(comment("2").optString("comment")));

        row(list, 0).findViewById(R.id.btnLikeUnlike).performClick();
        // Comment "1" already has one liker, so a length of 2 means this like was stored.
        waitFor(() -> comment("1").getJSONArray("likes").length() == 2);
        row(list, 0).findViewById(R.id.txtCommentLikeCount).performClick();
        // Tapping the like count opens the likers list, with comment id "1" as its extra.
        assertEquals("1", shadowOf(screen).getNextStartedActivity().getStringExtra("IN_COMMENT_ID"));

        row(list, 0).findViewById(R.id.imgCommentUserAvatar).performClick();
        // Tapping the avatar opens the profile of the comment's author, user "3".
        assertEquals("3", shadowOf(screen).getNextStartedActivity().getStringExtra("IN_USERID"));

        row(list, 1).findViewById(R.id.btnRemove).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Deleting comment "2" after confirming the dialog takes the list from 6 rows to 5 and
        // removes the record.
        waitFor(() -> count(list) == 5);
        assertEquals(null, comment("2"));
        composer.getMessageView().setText("Again");
        composer.getSendView().performClick();
        waitFor(() -> count(list) == 6);
        // Every stored comment id must be distinct even after a delete followed by a new send; a
        // repeated id makes add return false.
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < backend.state.list("comments").length(); i++) {
            assertTrue(ids.add(backend.state.list("comments").getJSONObject(i).getString("id")));
        }

        java.util.ArrayList<android.view.View> up = new java.util.ArrayList<>();
        // The toolbar's Up button is found by appcompat's Up content description.
        screen.getWindow().getDecorView().findViewsWithText(up, screen.getString(android.support.v7.appcompat.R.string.abc_action_bar_up_description), android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        // Leaving through Up hands back 6, the number of rows now shown.
        assertEquals(6, shadowOf(screen).getResultIntent().getIntExtra("IN_COMMENT_COUNT", 0));
        controller.destroy();
        // Destroying the screen must bring its media player to END.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * The same likes screen loads the likers of an activity or of a comment, depending on which id
     * extra it is given; activity "1" and comment "1" each have one liker.
     */
    @Test
    public void likesListTheMembersWhoLikeAnActivityOrAComment() throws Exception {
        logIn("alice", "alice123");
        JomWallOrActivityLikes activityLikes = Robolectric.buildActivity(JomWallOrActivityLikes.class, new Intent().putExtra("IN_WALL_ID", "1")).setup().get();
        final RecyclerView list = (RecyclerView) activityLikes.findViewById(R.id.recycler_view);
        waitFor(() -> count(list) == 1);
        assertEquals("Carol Carter", text(row(list, 0), R.id.txtLikeserName));

        JomWallOrActivityLikes commentLikes = Robolectric.buildActivity(JomWallOrActivityLikes.class, new Intent().putExtra("IN_COMMENT_ID", "1")).setup().get();
        final RecyclerView commentList = (RecyclerView) commentLikes.findViewById(R.id.recycler_view);
        waitFor(() -> count(commentList) == 1);
        assertEquals("Bob Brewer", text(row(commentList, 0), R.id.txtLikeserName));
    }

    /**
     * Builds a profile post as alice: first with a recording, then with a picked file, a mood, a
     * place and a privacy choice. It then checks the stored activity, the row alice sees with the
     * pause icon after tapping play, and that carol's stream has a different top row.
     */
    @Test
    public void postingToAWallSendsTheAudioMoodPlaceAndPrivacy() throws Exception {
        Intent landing = logIn("alice", "alice123");
        org.robolectric.android.controller.ActivityController<JomWallAudioActivity> controller = Robolectric.buildActivity(JomWallAudioActivity.class, new Intent().putExtra("IN_POST_TYPE", "profile").putExtra("IN_USERID", "0")).setup();
        final JomWallAudioActivity post = controller.get();

        post.findViewById(R.id.btnBrowse).performClick();
        // Item 0 of the browse dialog opens the recorder screen.
        chooseDialogItem(0);
        JomWallAudioRecordingActivity recorder = openNext(post, JomWallAudioRecordingActivity.class);
        recorder.findViewById(R.id.btnRecord).performClick();
        // The second tap on record stops the recording and finishes the recorder screen.
        recorder.findViewById(R.id.btnRecord).performClick();
        assertTrue(recorder.isFinishing());
        // The file field is checked after the composer goes through pause and resume, and it then
        // holds SmartUtils.PATH_AUDIO.
        controller.pause().resume();
        assertEquals(SmartUtils.PATH_AUDIO, ((EditText) post.findViewById(R.id.edtVideoFile)).getText().toString());

        // The ten-byte file begins with the characters ID3, enough to pass as an mp3 for the
        // picker.
        File song = file("song.mp3", new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        post.findViewById(R.id.btnBrowse).performClick();
        chooseDialogItem(1);
        // The picker's result arrives while the composer is paused, as when coming back from
        // another app, and after resume the field shows the picked path.
        controller.pause();
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        controller.resume();
        assertEquals(song.getAbsolutePath(), ((EditText) post.findViewById(R.id.edtVideoFile)).getText().toString());

        final RecyclerView moods = (RecyclerView) post.findViewById(R.id.rvMoodDetails);
        post.findViewById(R.id.btnPostMood).performClick();
        // Mood row 1 is stored as mood "1" and shown in the stream as "feels happy".
        row(moods, 1).performClick();

        post.findViewById(R.id.btnPostLocation).performClick();
        // The map screen answers with a HashMap of address, latitude and longitude under
        // MAP_ADDRESSS_DATA, and the address ends up first in the attachment's location array.
        HashMap<String, String> place = new HashMap<>();
        place.put("address", "Lyon, France");
        place.put("latitude", "45.76");
        place.put("longitude", "4.83");
        Intent map = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(com.smart.common.IjoomerMapAddress.class.getName(), map.getComponent().getClassName());
        shadowOf(post).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("MAP_ADDRESSS_DATA", place));

        post.findViewById(R.id.btnWhoCanSee).performClick();
        // Privacy item 2 is stored as "30" in the attachment.
        chooseDialogItem(2);
        ((EditText) post.findViewById(R.id.edtWhatsOnMind)).setText("Listen to my song");
        // Posting goes through the options menu handler; the wait then holds until a shown
        // AlertDialog has a neutral button.
        post.onOptionsItemSelected(new RoboMenuItem(R.id.action_post));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null);
        // Closing the dialog with its neutral button lets the composer finish with RESULT_OK.
        answerDialog(DialogInterface.BUTTON_NEUTRAL);
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        JSONArray activities = backend.state.list("activities");
        JSONObject created = activities.getJSONObject(activities.length() - 1);
        assertEquals("Listen to my song", created.getString("message"));
        assertEquals("1", created.getJSONObject("attachment").getString("mood"));
        assertEquals("30", created.getJSONObject("attachment").getString("privacy"));
        assertEquals("Lyon, France", created.getJSONObject("attachment").getJSONArray("location").getString(0));

        // A new home screen built from the same login intent shows alice's new post first.
        JomHomeActivity alices = Robolectric.buildActivity(JomHomeActivity.class, landing).setup().get();
        final RecyclerView mine = (RecyclerView) fragment(alices, JomActivitiesFragment.class).getView().findViewById(R.id.rvActivities);
        waitFor(() -> count(mine) > 0);
        assertEquals("feels happy", text(row(mine, 0), R.id.txtActivityMood));
        String clip = backend.url() + "files/" + created.getJSONObject("attachment").getString("file");
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        row(mine, 0).findViewById(R.id.btnActivityPlay).performClick();
        // After play is tapped, the button's drawable must come from ic_pause_black.
        assertEquals(R.drawable.ic_pause_black, shadowOf(((android.widget.ImageView) row(mine, 0).findViewById(R.id.btnActivityPlay)).getDrawable()).getCreatedFromResId());

        // Carol's stream still starts with Bob's video, not with alice's post stored with privacy
        // "30".
        JomHomeActivity carols = Robolectric.buildActivity(JomHomeActivity.class, logIn("carol", "carol123")).setup().get();
        final RecyclerView stream = (RecyclerView) fragment(carols, JomActivitiesFragment.class).getView().findViewById(R.id.rvActivities);
        waitFor(() -> count(stream) > 0);
        assertEquals("Bob shared a video", text(row(stream, 0), R.id.txtActivityMessage));
    }

    /**
     * Each text change shows a toast at once: a www address counts as a link and plain words do
     * not, and the trailing spaces are part of the expected text.
     */
    @Test
    public void linkCheckTellsLinksFromOtherText() throws Exception {
        JomLinkPreviewActivity check = Robolectric.buildActivity(JomLinkPreviewActivity.class).setup().get();
        ((EditText) check.findViewById(R.id.etPreview)).setText("www.example.com");
        assertEquals("A Link ", ShadowToast.getTextOfLatestToast());
        ((EditText) check.findViewById(R.id.etPreview)).setText("hello");
        assertEquals("Not a Link ", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The details screen loads an activity either by ACTIVITY_ID or by IN_VIDEO_ID; given "1" for
     * each, it shows two different activities, and its comments button passes wall id "1".
     */
    @Test
    public void activityDetailsShowTheActivityOfANotificationOrAVideo() throws Exception {
        logIn("alice", "alice123");
        final JomNotificationsDetailsActivity details = Robolectric.buildActivity(JomNotificationsDetailsActivity.class, new Intent().putExtra("ACTIVITY_ID", "1")).setup().get();
        waitFor(() -> "Great hike today".equals(text(details.findViewById(android.R.id.content), R.id.txtActivityMessage)));
        details.findViewById(R.id.btnActivityComments).performClick();
        assertEquals("1", shadowOf(details).getNextStartedActivity().getStringExtra("IN_WALL_ID"));

        final JomNotificationsDetailsActivity video = Robolectric.buildActivity(JomNotificationsDetailsActivity.class, new Intent().putExtra("IN_VIDEO_ID", "1")).setup().get();
        waitFor(() -> "Bob shared a video".equals(text(video.findViewById(android.R.id.content), R.id.txtActivityMessage)));
    }
}
