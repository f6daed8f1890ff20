/*
 * Robolectric tests drive the home screen after logging in as alice, checking its tabs, badge
 * counts, floating menus, side menu, members list and notifications list against the fake backend
 * state from AppTestSupport. Each test builds the activity from the intent logIn returns, moves
 * the pager to a tab, and then reads views or the shadow's queue of started activities. Several
 * steps change backend.state directly and then wait for the screen to show it. The counts asserted
 * here (tab count, badge numbers, list sizes) therefore depend on that backend data.
 */
package com.soltadex.deeplinkin;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.soltadex.AppTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    /**
     * Logs in and builds the home activity from the returned intent; setup runs it through create,
     * start and resume, so views can be looked up at once.
     */
    private JomHomeActivity home() throws Exception {
        Intent landing = logIn("alice", "alice123");
        return Robolectric.buildActivity(JomHomeActivity.class, landing).setup().get();
    }

    private static android.support.v7.widget.Toolbar toolbar(android.app.Activity activity) {
        // Runs main-looper work posted in the next 100 ms first, so anything the activity posted
        // has run before the toolbar and its menu are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The toolbar is found by type in the decor view rather than by an id.
        return find(activity.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
    }

    /**
     * Depth-first, pre-order search that returns the view itself if it matches, otherwise the
     * first match among its children in child order, or null if the subtree has none. A null view
     * is neither an instance nor a ViewGroup, so it also gives null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Gives the badge text of the tab at index, or an empty string when the badge is not VISIBLE,
     * so a hidden badge compares equal to "". It throws if that tab has no custom view.
     */
    private static String badge(TabLayout tabs, int index) {
        View badge = tabs.getTabAt(index).getCustomView().findViewById(R.id.txtBadgeCount);
        return badge.getVisibility() == View.VISIBLE ? ((android.widget.TextView) badge).getText().toString() : "";
    }

    @Test
    public void homeShowsTabsBadgesMenusAndSearch() throws Exception {
        Intent landing = logIn("alice", "alice123");
        JomHomeActivity home = Robolectric.buildActivity(JomHomeActivity.class, landing).setup().get();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        // Five tabs with the first selected; the badge values on tabs 1 to 3 come from the backend
        // data seen by alice.
        assertEquals(5, tabs.getTabCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1", badge(tabs, 1));
        assertEquals("1", badge(tabs, 2));
        assertEquals("3", badge(tabs, 3));
        // Friend search is hidden on the first tab; the same item must become visible once tab 1
        // is selected below.
        assertFalse(toolbar(home).getMenu().findItem(R.id.search_friends).isVisible());

        pager.setCurrentItem(1);
        // The page change is applied through the main looper, so it is run before any visibility
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fabMenuFriends).getVisibility());
        assertTrue(toolbar(home).getMenu().findItem(R.id.search_friends).isVisible());
        com.smart.customviews.FloatingActionMenu friendsMenu = (com.smart.customviews.FloatingActionMenu) home.findViewById(R.id.fabMenuFriends);
        // Clicking child 1 of the friends menu makes the members button shown; a touch-down on the
        // menu afterwards hides it again.
        friendsMenu.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(home.findViewById(R.id.fabMembers).isShown());
        // Builds a touch-down event at (1, 1) with down and event time 0 and no meta state.
        friendsMenu.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(home.findViewById(R.id.fabMembers).isShown());
        // performClick fires the listener even though the button is now hidden, so this checks the
        // click handler only.
        home.findViewById(R.id.fabMembers).performClick();
        assertEquals(JomMembersActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        pager.setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(View.GONE, home.findViewById(R.id.fabMenuFriends).getVisibility());
        home.findViewById(R.id.fabComposeMessage).performClick();
        assertEquals(JomMessageComposeActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A request from user 6 to user 1 is written straight into backend state; after switching
        // to tab 3, the badge on tab 1 must go from 1 to 2, which waitFor polls for.
        backend.state.list("friendRequests").put(new JSONObject().put("from", "6").put("to", "1").put("message", ""));
        pager.setCurrentItem(3);
        waitFor(() -> "2".equals(badge(tabs, 1)));
    }

    @Test
    public void sideMenuOpensTheScreenOfEachRow() throws Exception {
        // The side menu has nine rows with Friends at position 1, and clicking that row starts a
        // new home activity.
        JomHomeActivity home = home();
        ListView menu = (ListView) home.findViewById(R.id.lstSideMenu);
        assertEquals(9, menu.getAdapter().getCount());
        assertEquals("Friends", menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);
        // The started intent is replayed into a second home activity so the page it opens on, page
        // 1, can be checked.
        org.robolectric.android.controller.ActivityController<JomHomeActivity> friends = Robolectric.buildActivity(JomHomeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertEquals(1, ((ViewPager) friends.get().findViewById(R.id.viewpager)).getCurrentItem());
        // Recreated, the friends menu still reaches the restored friends page.
        friends.recreate();
        friends.get().findViewById(R.id.fabPendingApprovals).performClick();
        assertEquals(View.GONE, friends.get().findViewById(R.id.fabPendingApprovals).getVisibility());

        // Row 4 starts the groups screen, with a TO_INSTANCE string extra holding JSON whose
        // itemview field must be JomGroups.
        menu.performItemClick(null, 4, 4);
        Intent groups = shadowOf(home).getNextStartedActivity();
        assertEquals(JomGroupsActivity.class.getName(), groups.getComponent().getClassName());
        assertEquals("JomGroups", new JSONObject(groups.getStringExtra("TO_INSTANCE")).getString("itemview"));

        // Another activity built on its own has no side-menu list in its layout, so the lookup
        // gives null.
        JomUserFriendsActivity noMenu = Robolectric.buildActivity(JomUserFriendsActivity.class, new Intent().putExtra("IN_USERID", "0")).setup().get();
        assertNull(noMenu.findViewById(R.id.lstSideMenu));
    }

    @Test
    public void membersTabPagesAndSendsAFriendRequest() throws Exception {
        // Tab 4 holds the all-members list; the first load gives 10 rows, and scrolling to row 9
        // must load more, taking the count to 14.
        JomHomeActivity home = home();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(4);
        final RecyclerView list = (RecyclerView) fragment(home, JomAllMembersFragment.class).getView().findViewById(R.id.rvResultList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 14);

        list.scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Rows are read only after scrolling and idling, since findViewHolderForAdapterPosition
        // gives null for a position that has no bound holder.
        View carol = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Carol Carter", ((android.widget.TextView) carol.findViewById(R.id.txtFriendName)).getText().toString());
        list.scrollToPosition(4);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View gavin = list.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(home.getString(R.string.add_as_friend), ((android.widget.TextView) gavin.findViewById(R.id.txtAddAsFriend)).getText().toString());
        // After the positive dialog button is clicked, the row label must change to the sent text,
        // and the newest friendRequests entry must target user 7.
        gavin.findViewById(R.id.btnAddAsFriend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getString(R.string.friend_request_sent).equals(((android.widget.TextView) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.txtAddAsFriend)).getText().toString()));
        JSONObject request = backend.state.list("friendRequests").getJSONObject(backend.state.list("friendRequests").length() - 1);
        assertEquals("7", request.getString("to"));

        // carol is the view saved before the list scrolled; clicking it must start the profile
        // screen for user 3.
        carol.performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(JomProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("3", profile.getStringExtra("IN_USERID"));
    }

    @Test
    public void notificationsTabListsAnswersAndOpensRows() throws Exception {
        JomHomeActivity home = home();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Tab 3 lists 13 notifications at first; row 0 shows a group invitation, while row 4 has
        // no accept button shown.
        final RecyclerView list = (RecyclerView) fragment(home, JomNotificationsFragment.class).getView().findViewById(R.id.lstNotifications);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 13);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertFalse(row(list, 4).findViewById(R.id.btnInvitationAccept).isShown());
        View invitation = row(list, 0);
        assertEquals(View.VISIBLE, invitation.findViewById(R.id.lnrGroupInvitation).getVisibility());
        // Accepting the invitation drops the list from 13 to 12 rows and adds a groupMembers row
        // for group 1 and user 1.
        invitation.findViewById(R.id.btnInvitationAccept).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertNotNull(findMember("groupMembers", "group", "1", "1"));
        // After the removal, index 4 of the fragment's data is a profile.like, and clicking that
        // row must open the user named by actorID in its details JSON.
        android.content.ContentValues like = fragment(home, JomNotificationsFragment.class).notificationsData.get(4);
        assertEquals("profile.like", like.getAsString("type"));
        row(list, 4).performClick();
        assertEquals(new JSONObject(like.getAsString("details")).getString("actorID"), shadowOf(home).getNextStartedActivity().getStringExtra("IN_USERID"));

        // Scrolling to row 11 loads the next page, taking the count from 12 to 16, and the last
        // row opens event 101.
        list.scrollToPosition(11);
        waitFor(() -> list.getAdapter().getItemCount() == 16);

        row(list, 15).performClick();
        Intent event = shadowOf(home).getNextStartedActivity();
        assertEquals(JomEventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("101", event.getStringExtra("IN_EVENT_ID"));

        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(0);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Leaving the tab and coming back reloads from the first page, so the count returns to 12
        // and the first entry is a group join notice.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("groups.member.join", fragment(home, JomNotificationsFragment.class).notificationsData.get(0).getAsString("type"));
    }

    /**
     * Scans a backend list for the first row whose key field equals id and whose user field equals
     * user, and gives null if there is none. getString throws if a row lacks either field.
     */
    private JSONObject findMember(String list, String key, String id, String user) throws Exception {
        for (int i = 0; i < backend.state.list(list).length(); i++) {
            JSONObject row = backend.state.list(list).getJSONObject(i);
            if (row.getString(key).equals(id) && row.getString("user").equals(user)) {
                return row;
            }
        }
        return null;
    }
}
