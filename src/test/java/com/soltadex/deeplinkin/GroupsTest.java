/*
 * Robolectric tests drive the group screens as "alice": the groups list with its category and sort
 * spinners, paging and pending invitations, a group's detail page and every screen it links to,
 * discussions, files, join requests, member administration, videos and event invitations. Screens
 * are opened after logIn, loads are awaited through waitFor on list counts or view text, and
 * results are checked in started Intents or in backend.state. The member helper fetches one
 * membership record, and editTexts with collect find a dialog's input fields in layout order so
 * the discussion form can be filled in.
 */
package com.soltadex.deeplinkin;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.soltadex.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppTestSupport {

    /**
     * Counts 0 while no adapter is attached, so early waitFor checks do not throw.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Logs alice in first so the activity is built with a session.
     */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) throws Exception {
        logIn("alice", "alice123");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Fills the extras that the discussions, files, invitations and members screens receive; the
     * detail and videos screens are given IN_GROUP_ID instead, so their Intents are built
     * separately.
     */
    private static Intent group(String id, String title) {
        return new Intent().putExtra("IN_GROUPID", id).putExtra("IN_GROUP_TITLE", title);
    }

    /**
     * find2 matches key=id and user=user in the named list of backend.state; a negative index
     * becomes null, so tests can wait for a membership to disappear. For example,
     * member("groupMembers", "group", "3", "1") is user "1"'s record in group "3".
     */
    private JSONObject member(String list, String key, String id, String user) throws Exception {
        int index = backend.state.find2(list, key, id, "user", user);
        return index < 0 ? null : backend.state.list(list).getJSONObject(index);
    }

    @Test
    public void groupsListSortsFiltersPagesAndAnswersInvitations() throws Exception {
        final JomGroupsActivity groups = open(JomGroupsActivity.class, new Intent());
        final RecyclerView all = (RecyclerView) fragment(groups, JomAllGroupsFragment.class).getView().findViewById(R.id.rvGroupsList);
        // The first page holds ten groups with Bakers first; category 1 narrows the list to six,
        // category 0 restores ten, and sort option 1 puts Chess club second.
        waitFor(() -> count(all) == 10);
        assertEquals("Bakers", text(row(all, 0), R.id.txtGroupTitle));
        assertEquals(groups.getString(R.string.groups), groups.getSupportActionBar().getTitle());

        ((Spinner) groups.findViewById(R.id.spnGroupCategory)).setSelection(1);
        waitFor(() -> count(all) == 6);
        ((Spinner) groups.findViewById(R.id.spnGroupCategory)).setSelection(0);
        waitFor(() -> count(all) == 10);
        ((Spinner) groups.findViewById(R.id.spnGroupSort)).setSelection(1);
        waitFor(() -> count(all) == 10 && "Chess club".equals(text(row(all, 1), R.id.txtGroupTitle)));
        // Scrolling to position 9, the last row of the first page, brings in more rows: the count
        // reaches 12, with Swimmers at the end.
        all.scrollToPosition(9);
        waitFor(() -> count(all) == 12);
        assertEquals("Swimmers", text(row(all, 11), R.id.txtGroupTitle));

        row(all, 0).performClick();
        Intent detail = shadowOf(groups).getNextStartedActivity();
        assertEquals(JomGroupDetailActivity.class.getName(), detail.getComponent().getClassName());

        ((ViewPager) groups.findViewById(R.id.vpGroups)).setCurrentItem(1);
        final RecyclerView pending = (RecyclerView) fragment(groups, JomPendingGroupsFragment.class).getView().findViewById(R.id.rvGroupsList);
        waitFor(() -> count(pending) == 2);
        row(pending, 0).findViewById(R.id.lnrGroupPendingAccept).performClick();
        waitFor(() -> count(pending) == 1);
        assertEquals("member", member("groupMembers", "group", "3", "1").getString("status"));
    }

    @Test
    public void groupScreenLeadsToWhatBelongsToTheGroup() throws Exception {
        final JomGroupDetailActivity detail = open(JomGroupDetailActivity.class, new Intent().putExtra("IN_GROUP_ID", "2").putExtra("IN_GROUP_TITLE", "Readers"));
        waitFor(() -> "A group for readers".equals(text(detail.findViewById(android.R.id.content), R.id.txtGroupSummary)));
        // buttons and screens are paired by index, so each button's entry must stay aligned with
        // the screen its click is expected to start, such as the members button leading to
        // JomGroupBannedMembersActivity.
        int[] buttons = {R.id.btnGroupInfo, R.id.btnGroupDiscussions, R.id.btnGroupFiles, R.id.btnGroupInvitations, R.id.btnGroupMembers,
                R.id.btnGroupVideos, R.id.btnGroupAlbums, R.id.btnGroupPost, R.id.btnGroupCreateEvent, R.id.btnGroupEventInvite};
        Class<?>[] screens = {JomGroupInfoActivity.class, JomGroupDiscussionsActivity.class, JomGroupAllFilesActivity.class, JomGroupInvitationsActivity.class,
                JomGroupBannedMembersActivity.class, JomGroupVideosActivity.class, JomAlbumsActivity.class, JomWallAudioActivity.class,
                JomEditEventActivity.class, JomGroupEventInviteFriendsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            detail.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(detail).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Every started Intent must carry the group id "2" as the value of some extra; only
            // the info screen, at index 0, starts out true and is exempt. The Intent's URI serves
            // as the failure message.
            boolean forTheGroup = i == 0;
            for (String key : next.getExtras().keySet()) {
                forTheGroup |= "2".equals(String.valueOf(next.getExtras().get(key)));
            }
            assertTrue(next.toUri(0), forTheGroup);
        }
        // The info button is clicked again so that openNext actually builds the info screen and
        // its category text can be read.
        detail.findViewById(R.id.btnGroupInfo).performClick();
        JomGroupInfoActivity infoScreen = openNext(detail, JomGroupInfoActivity.class);
        assertEquals("Culture", text(infoScreen.findViewById(android.R.id.content), R.id.txtGroupCategory));
    }

    @Test
    public void discussionsAreListedCreatedAndOpened() throws Exception {
        final JomGroupDiscussionsActivity discussions = open(JomGroupDiscussionsActivity.class, group("2", "Readers").putExtra("IN_CREATE_DISCUSSION", "1"));
        final RecyclerView list = (RecyclerView) discussions.findViewById(R.id.lstDiscussions);
        waitFor(() -> count(list) == 1);
        discussions.findViewById(R.id.fabCreateDiscussion).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button with empty fields must leave the dialog showing; the two
        // fields are then filled in layout order, title first and message second.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        EditText[] fields = editTexts(dialog.getWindow().getDecorView());
        fields[0].setText("Next meeting");
        fields[1].setText("Friday or Saturday?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new discussion appears at row 0 and the existing one moves to row 1, whose thread
        // must contain the reply "A mystery, please.".
        waitFor(() -> count(list) == 2);
        assertEquals("Next meeting", text(row(list, 0), R.id.txtDiscussionTitle));

        row(list, 1).performClick();
        final JomGroupDiscussionDetailsActivity thread = openNext(discussions, JomGroupDiscussionDetailsActivity.class);
        waitFor(() -> text(thread.findViewById(android.R.id.content), R.id.txtPostReplies).contains("A mystery, please."));

        // The announcement screen is built directly from the group extras and announcement id "1",
        // and its title must read "Meeting moved".
        final JomGroupAnnouncementDetailsActivity news = Robolectric.buildActivity(JomGroupAnnouncementDetailsActivity.class, group("2", "Readers").putExtra("IN_ANNOUNCEMENT_ID", "1")).setup().get();
        waitFor(() -> "Meeting moved".equals(text(news.findViewById(android.R.id.content), R.id.txtPostTitle)));
    }

    /**
     * Returns the EditTexts in depth-first order, so indices follow the dialog's layout order.
     */
    private static EditText[] editTexts(android.view.View root) {
        java.util.List<EditText> found = new java.util.ArrayList<>();
        collect(root, found);
        return found.toArray(new EditText[0]);
    }

    /**
     * An EditText is collected without visiting its contents; any other ViewGroup is walked child
     * by child, recursively.
     */
    private static void collect(android.view.View view, java.util.List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void filesAreListedOpenedAndRemoved() throws Exception {
        final JomGroupAllFilesActivity files = open(JomGroupAllFilesActivity.class, group("2", "Readers"));
        final RecyclerView list = (RecyclerView) files.findViewById(R.id.lstGroupFiles);
        waitFor(() -> count(list) == 2);
        // Tapping a file row must start an ACTION_VIEW Intent; removing row 0 must leave one row
        // on screen and one groupFiles entry in the store.
        row(list, 1).performClick();
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        row(list, 0).findViewById(R.id.btnFileRemove).performClick();
        waitFor(() -> count(list) == 1);
        assertEquals(1, backend.state.list("groupFiles").length());
    }

    @Test
    public void joinRequestsAreApproved() throws Exception {
        final JomGroupInvitationsActivity invitations = open(JomGroupInvitationsActivity.class, group("2", "Readers"));
        final RecyclerView list = (RecyclerView) invitations.findViewById(R.id.lstEventInvitations);
        waitFor(() -> count(list) == 2);
        // Accepting the join request in row 1 must set user "7"'s record in group "2" to status
        // "member" and remove the row.
        row(list, 1).findViewById(R.id.btnAccept).performClick();
        waitFor(() -> count(list) == 1);
        assertEquals("member", member("groupMembers", "group", "2", "7").getString("status"));
    }

    @Test
    public void membersListSetsAdminsAndLiftsBans() throws Exception {
        final JomGroupBannedMembersActivity members = open(JomGroupBannedMembersActivity.class, group("2", "Readers").putExtra("IN_GROUP_IS_JOIN", "1"));
        final RecyclerView list = (RecyclerView) members.findViewById(R.id.lstGroupMembers);
        waitFor(() -> count(list) == 4);
        // The viewer's own row, reused for another member, shows that member's options again.
        row(list, 0);
        android.support.v7.widget.RecyclerView.ViewHolder own = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().onBindViewHolder(own, 1);
        assertEquals(android.view.View.VISIBLE, own.itemView.findViewById(R.id.btnOptions).getVisibility());
        list.getAdapter().notifyDataSetChanged();
        // Choosing set-as-admin for row 1 must store admin "1" on user "2"'s record in group "2".
        row(list, 1).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_setas_group_admin);
        waitFor(() -> "1".equals(member("groupMembers", "group", "2", "2").getString("admin")));

        // Banning the member in row 3 must delete user "6"'s record; answerDialogIfShown confirms
        // only if a dialog appeared.
        row(list, 3).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_ban_from_group);
        answerDialogIfShown();
        waitFor(() -> member("groupMembers", "group", "2", "6") == null);

        // For row 2 the ban flow ends with the dialog closed while user "3"'s record still has
        // status "member".
        row(list, 2).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_ban_from_group);
        answerDialogIfShown();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("member", member("groupMembers", "group", "2", "3").getString("status"));
    }

    /**
     * Presses the positive button only when the latest dialog is a showing AlertDialog, so an
     * earlier, already dismissed dialog is never answered again.
     */
    private static void answerDialogIfShown() {
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void groupVideosListAndOfferLinkingOrUploading() throws Exception {
        final JomGroupVideosActivity videos = open(JomGroupVideosActivity.class, new Intent().putExtra("IN_GROUP_ID", "2").putExtra("IN_GROUP_TITLE", "Readers").putExtra("IN_GROUP_ADD_VIDEO", "1"));
        final RecyclerView list = (RecyclerView) videos.findViewById(R.id.lstGroupVideos);
        waitFor(() -> count(list) == 1);
        assertEquals("Trail walk", text(row(list, 0), R.id.txtVideoTitle));
        // The add button opens a list dialog; item 0 starts JomVideoLinkActivity for result with
        // IN_POST_TYPE "group", and item 1 starts JomVideoUploadActivity. A null view is enough
        // for performItemClick here.
        videos.findViewById(R.id.fabAddGroupVideo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent link = shadowOf(videos).getNextStartedActivityForResult().intent;
        assertEquals(JomVideoLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("group", link.getStringExtra("IN_POST_TYPE"));
        videos.findViewById(R.id.fabAddGroupVideo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(JomVideoUploadActivity.class.getName(), shadowOf(videos).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void groupEventInvitationsGoToEveryMemberSelected() throws Exception {
        final JomGroupEventInviteFriendsActivity invite = open(JomGroupEventInviteFriendsActivity.class, new Intent().putExtra("IN_UNIQUEID", "2"));
        final RecyclerView list = (RecyclerView) invite.findViewById(R.id.rvSelectFriends);
        waitFor(() -> count(list) == 2);
        // After select-all and send, the screen must finish and both listed users, "2" and "3",
        // must have status "invited" in eventMembers for event "117".
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectall));
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(invite::isFinishing);
        assertEquals("invited", member("eventMembers", "event", "117", "2").getString("status"));
        assertEquals("invited", member("eventMembers", "event", "117", "3").getString("status"));
    }
}
