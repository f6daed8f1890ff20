/*
 * Robolectric tests cover the video screens: paged lists of a member's videos, pending videos and
 * search results, the details screen with play and edit, linking a video by URL, and uploading a
 * file. Each test opens its screen through open, which logs in as alice first. It then waits on
 * list counts or on the activity finishing and checks the videos records in backend.state.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.soltadex.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosTest extends AppTestSupport {

    /**
     * A list whose adapter is not set yet counts as empty, so polling can start before the first
     * load.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Logs in before building, so the screen's first requests run for a signed-in user; the intent
     * logIn returns is ignored, and the given intent is used instead.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        logIn("alice", "alice123");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Gives the newest entry of the backend videos list; on an empty list index -1 is read and it
     * throws.
     */
    private JSONObject lastVideo() throws Exception {
        JSONArray videos = backend.state.list("videos");
        return videos.getJSONObject(videos.length() - 1);
    }

    @Test
    public void videoTabsPageAMembersVideosThePendingOnesAndSearches() throws Exception {
        // Member 2's videos load 10 rows and then 13 after scrolling to row 9, the pending tab
        // holds one video, and a search for "trail" pages the same way, 10 then 13.
        final JomVideosActivity videos = open(JomVideosActivity.class, new Intent().putExtra("IN_USERID", "2"));
        final RecyclerView mine = (RecyclerView) fragment(videos, JomMyVideosFragment.class).getView().findViewById(R.id.rvVideos);
        waitFor(() -> count(mine) == 10);
        mine.scrollToPosition(9);
        waitFor(() -> count(mine) == 13);

        ViewPager pager = (ViewPager) videos.findViewById(R.id.vpVideos);
        pager.setCurrentItem(1);
        final RecyclerView pending = (RecyclerView) fragment(videos, JomPendingVideosFragment.class).getView().findViewById(R.id.rvVideos);
        waitFor(() -> count(pending) == 1);

        pager.setCurrentItem(2);
        ((EditText) videos.findViewById(R.id.edtVideoSearch)).setText("trail");
        videos.findViewById(R.id.btnVideoSearch).performClick();
        final RecyclerView found = (RecyclerView) fragment(videos, JomSearchVideosFragment.class).getView().findViewById(R.id.rvVideos);
        waitFor(() -> count(found) == 10);
        found.scrollToPosition(9);
        waitFor(() -> count(found) == 13);
        row(found, 0).performClick();
        assertEquals(JomVideoDetailsActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoDetailsPlayAndEditWithTheChosenCategory() throws Exception {
        final JomVideoDetailsActivity details = open(JomVideoDetailsActivity.class, new Intent().putExtra("IN_VIDEO_ID", "14").putExtra("IN_VIDEO_TITLE", "Cooking pasta"));
        // Waits until the caption shows the title before play and edit are used; play must start
        // an ACTION_VIEW intent.
        waitFor(() -> "Cooking pasta".equals(text(details.findViewById(android.R.id.content), R.id.txtVideoCaption)));
        details.findViewById(R.id.btnVideoPlay).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(details).getNextStartedActivity().getAction());

        details.findViewById(R.id.btnVideoEdit).performClick();
        Intent editIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        // The edit screen gets the details as a serializable list of ContentValues, and its first
        // entry carries the caption.
        assertEquals("Cooking pasta", ((ArrayList<ContentValues>) editIntent.getSerializableExtra("IN_VIDEO_DETAILS")).get(0).getAsString("caption"));
        final JomVideoEditVideoActivity edit = Robolectric.buildActivity(JomVideoEditVideoActivity.class, editIntent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The category button is clicked on every poll until the latest dialog is an AlertDialog
        // whose list has three loaded categories. Picking position 2 and saving must store
        // category "3" along with the new caption.
        waitFor(() -> {
            edit.findViewById(R.id.imgCategory).performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                    && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter() != null
                    && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 3;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((EditText) edit.findViewById(R.id.edtVideoTitle)).setText("Cooking pasta well");
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(edit::isFinishing);
        JSONObject video = backend.state.find("videos", "id", "14");
        assertEquals("Cooking pasta well", video.getString("caption"));
        assertEquals("3", video.getString("category"));
    }

    @Test
    public void linkingAVideoNeedsALinkAndAddsItToTheGroup() throws Exception {
        final JomVideoLinkActivity link = open(JomVideoLinkActivity.class, new Intent().putExtra("IN_GROUP_ID", "2").putExtra("IN_POST_TYPE", "group"));
        // Uploading with an empty link sets the required error on the input layout. With a watch
        // URL, the saved record must keep only the id after v= and group 2.
        link.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
        assertEquals(link.getString(R.string.validation_value_required), ((TextInputLayout) link.findViewById(R.id.inputLayoutLink)).getError());
        ((EditText) link.findViewById(R.id.edtVideoLink)).setText("https://www.youtube.com/watch?v=abcdefghijk");
        link.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
        waitFor(link::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        assertEquals("abcdefghijk", lastVideo().getString("url"));
        assertEquals("2", lastVideo().getString("group"));
    }

    @Test
    public void uploadingAVideoNeedsAFileAndSendsIt() throws Exception {
        final JomVideoUploadActivity upload = open(JomVideoUploadActivity.class, new Intent().putExtra("IN_GROUP_ID", "2").putExtra("IN_POST_TYPE", "group"));
        // Without a file, the file field shows the required error and nothing is sent.
        upload.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
        assertEquals(upload.getString(R.string.validation_value_required), ((EditText) upload.findViewById(R.id.edtUploadFile)).getError());

        // A 12-byte hike.mp4 in the cache dir is returned as the browse result; after saving, the
        // newest video has the typed caption and a url ending in that file name.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hike.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        upload.findViewById(R.id.btnUploadBrowse).performClick();
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        ((EditText) upload.findViewById(R.id.edtUploadTitle)).setText("Our hike");
        upload.onOptionsItemSelected(new RoboMenuItem(R.id.action_upload));
        waitFor(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals("Our hike", lastVideo().getString("caption"));
        assertTrue(lastVideo().getString("url").endsWith("hike.mp4"));
    }
}
