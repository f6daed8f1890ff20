/*
 * Robolectric tests drive the friends, profile, member-list, invite, search and map screens as the
 * logged-in user "alice", and check both what each screen shows and what ends up in backend.state,
 * the store inherited from AppTestSupport. Each test builds an activity and uses waitFor to wait
 * until an asynchronous load fills a RecyclerView or map. It then clicks views or menu items, and
 * checks either the next Intent the activity's shadow reports as started or the rows that find2
 * locates in backend.state. The helpers open, count and map keep this pattern short.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.soltadex.AppTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTestSupport {

    /**
     * logIn runs before buildActivity so the activity goes through setup() with alice already
     * logged in; its returned Intent is dropped here, whereas the home-screen tests pass it as the
     * activity's Intent.
     */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) throws Exception {
        logIn("alice", "alice123");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns 0 while no adapter is attached yet, so a waitFor condition can be evaluated before
     * the first load without throwing a NullPointerException.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * The home screen's second page is the friends tab; its three floating buttons switch one
     * shared RecyclerView between all friends, requests awaiting approval and requests sent, and
     * each action is checked both in that list and in backend.state.
     */
    @Test
    public void friendsTabListsFriendsAnswersRequestsAndMapsFriends() throws Exception {
        JomHomeActivity home = Robolectric.buildActivity(JomHomeActivity.class, logIn("alice", "alice123")).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        JomFriendsFragment friendsTab = fragment(home, JomFriendsFragment.class);
        final RecyclerView list = (RecyclerView) friendsTab.getView().findViewById(R.id.rvFriends);
        // A request waits for the viewer (the badge says so): the tab opens on it.
        waitFor(() -> count(list) == 1 && "Carol Carter".equals(text(row(list, 0), R.id.txtFriendName)));

        // After switching to all friends, the map button passes those same rows as the IN_MAPLIST
        // extra, so the size of 2 checked there matches the list count of 2.
        home.findViewById(R.id.fabFriends).performClick();
        waitFor(() -> count(list) == 2);
        assertEquals("Bob Brewer", text(row(list, 0), R.id.txtFriendName));
        friendsTab.getView().findViewById(R.id.btnFriendsMap).performClick();
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(JomFriendsMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) map.getSerializableExtra("IN_MAPLIST")).size());

        home.findViewById(R.id.fabPendingApprovals).performClick();
        waitFor(() -> count(list) == 1 && "Carol Carter".equals(text(row(list, 0), R.id.txtFriendName)));
        // Approving Carol's request must leave a friendships entry with a="3" and b="1"; find2
        // returns its index, which is not negative when it exists, and the approved row leaves the
        // list.
        row(list, 0).findViewById(R.id.btnApprove).performClick();
        waitFor(() -> count(list) == 0);
        assertTrue(backend.state.find2("friendships", "a", "3", "b", "1") >= 0);

        home.findViewById(R.id.fabRequestSent).performClick();
        waitFor(() -> count(list) == 1 && "Fiona Ford".equals(text(row(list, 0), R.id.txtFriendName)));
        // Rejecting on the sent list withdraws the request to Fiona, so find2 must report -1 for a
        // friendRequests entry from "1" to "6".
        row(list, 0).findViewById(R.id.btnReject).performClick();
        waitFor(() -> count(list) == 0);
        assertEquals(-1, backend.state.find2("friendRequests", "from", "1", "to", "6"));
    }

    /**
     * Only the friends button's target is actually built, through openNext, to read its IN_USERID;
     * the other buttons are checked through the Intents they start: the class, the IN_USERNAME
     * extra, or the post type "profile" with user "2".
     */
    @Test
    public void profileShowsTheMemberAndLeadsToWhatIsTheirs() throws Exception {
        JomProfileActivity profile = open(JomProfileActivity.class, new Intent().putExtra("IN_USERID", "2"));
        waitFor(() -> "Bob Brewer".equals(text(profile.findViewById(android.R.id.content), R.id.txtProfileName)));
        profile.findViewById(R.id.btnProfileFriends).performClick();
        assertEquals("2", openNext(profile, JomUserFriendsActivity.class).getIntent().getStringExtra("IN_USERID"));
        profile.findViewById(R.id.btnProfileAlbums).performClick();
        Intent albums = shadowOf(profile).getNextStartedActivity();
        assertEquals(JomUserAlbumsActivity.class.getName(), albums.getComponent().getClassName());
        profile.findViewById(R.id.btnProfileMembers).performClick();
        Intent members = shadowOf(profile).getNextStartedActivity();
        assertEquals("Bob Brewer", members.getStringExtra("IN_USERNAME"));
        profile.findViewById(R.id.btnProfilePost).performClick();
        Intent post = shadowOf(profile).getNextStartedActivity();
        assertEquals("profile", post.getStringExtra("IN_POST_TYPE"));
        assertEquals("2", post.getStringExtra("IN_USERID"));
    }

    /**
     * Every step acts on row 1 and waits on that row's label or on backend.state, so the row order
     * must stay fixed until the ban removes that member; the friend button cycles from friend to
     * add, to request sent, and back to add.
     */
    @Test
    public void aUsersFriendsChangeWithEachAction() throws Exception {
        final JomUserFriendsActivity friends = open(JomUserFriendsActivity.class, new Intent().putExtra("IN_USERID", "0"));
        final RecyclerView list = (RecyclerView) friends.findViewById(R.id.rvMembersList);
        waitFor(() -> count(list) == 2);
        // Alice's friends: Bob and Erik. Unfriend Erik, ask him again, then take the request back.
        View erik = row(list, 1);
        assertEquals(friends.getString(R.string.is_friend), text(erik, R.id.txtAddAsFriend));
        erik.findViewById(R.id.btnAddAsFriend).performClick();
        // Each friend-button click opens a confirmation whose positive button answerDialog
        // presses; the result arrives asynchronously, so the label is awaited rather than read at
        // once.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> friends.getString(R.string.add_as_friend).equals(text(row(list, 1), R.id.txtAddAsFriend)));
        assertEquals(-1, backend.state.find2("friendships", "a", "1", "b", "5"));

        row(list, 1).findViewById(R.id.btnAddAsFriend).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> friends.getString(R.string.friend_request_sent).equals(text(row(list, 1), R.id.txtAddAsFriend)));

        // A third click on the same button, now showing friend_request_sent, takes the request
        // back, which find2 confirms by returning -1 for the friendRequests entry from "1" to "5".
        row(list, 1).findViewById(R.id.btnAddAsFriend).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> friends.getString(R.string.add_as_friend).equals(text(row(list, 1), R.id.txtAddAsFriend)));
        assertEquals(-1, backend.state.find2("friendRequests", "from", "1", "to", "5"));

        // Blocking acts as a toggle: the same menu item, confirmed twice, first creates the blocks
        // entry by "1" of user "5" and then removes it, so the second wait expects a negative
        // index.
        row(list, 1).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_block_user);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.state.find2("blocks", "by", "1", "user", "5") >= 0);

        row(list, 1).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_block_user);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.state.find2("blocks", "by", "1", "user", "5") < 0);

        row(list, 1).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_feature_this);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The featured flag is stored as the string "1" on user "5"'s record, hence the string
        // comparison.
        waitFor(() -> "1".equals(backend.state.user("5").getString("featured")));

        row(list, 1).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_ban_user);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Banning removes the member from the list, so only one row remains and the block-box step
        // below acts on row 0.
        waitFor(() -> count(list) == 1);
        assertEquals("1", backend.state.user("5").getString("banned"));

        // Unfriending with the block box ticked also blocks.
        row(list, 0).findViewById(R.id.btnAddAsFriend).performClick();
        ((android.widget.CheckBox) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.chkBlockUser)).setChecked(true);
        // Both effects are checked: the wait covers the new blocks entry by "1" of "2", and the
        // friendships entry for a="1", b="2" must already be absent.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.state.find2("blocks", "by", "1", "user", "2") >= 0);
        assertEquals(-1, backend.state.find2("friendships", "a", "1", "b", "2"));
    }

    @Test
    public void membersScreensListTheSitesMembers() throws Exception {
        // A blocks entry by "2" of user "1" is stored before the screen opens, so the ten rows
        // below are loaded with that block already in place.
        backend.state.list("blocks").put(new org.json.JSONObject().put("by", "2").put("user", "1"));
        JomAllMemberFollowerActivity followers = open(JomAllMemberFollowerActivity.class, new Intent().putExtra("IN_USERID", "2").putExtra("IN_USERNAME", "Bob Brewer").putExtra("IN_PROFILE", true));
        final RecyclerView list = (RecyclerView) followers.findViewById(R.id.rvResultList);
        waitFor(() -> count(list) == 10);
        assertEquals("Bob Brewer", text(row(list, 0), R.id.txtFriendName));
        // Tapping row 0, Bob himself, must start no activity at all, while tapping row 1 starts
        // JomProfileActivity.
        row(list, 0).performClick();
        assertNull(shadowOf(followers).getNextStartedActivity());
        row(list, 1).performClick();
        assertEquals(JomProfileActivity.class.getName(), shadowOf(followers).getNextStartedActivity().getComponent().getClassName());
        // Opened with no member named, it lists the members under its plain title.
        assertEquals(followers.getString(R.string.AllMembers), open(JomAllMemberFollowerActivity.class, new Intent()).getTitle().toString());
    }

    @Test
    public void inviteByEmailSendsTheMessageAndNeedsAnAddress() throws Exception {
        JomFriendsInviteActivity invite = open(JomFriendsInviteActivity.class, new Intent());
        // Sending with no recipient must set the validation_value_required error on edtInviteTo;
        // the form is only filled in afterwards.
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals(invite.getString(R.string.validation_value_required), ((EditText) invite.findViewById(R.id.edtInviteTo)).getError());
        ((EditText) invite.findViewById(R.id.edtInviteFrom)).setText("Alice");
        ((EditText) invite.findViewById(R.id.edtInviteTo)).setText("zoe@example.com yan@example.com");
        ((EditText) invite.findViewById(R.id.edtInviteMessage)).setText("Come and join us");
        // The recipient text holds two addresses separated by a space, and the test then expects
        // two invitations in the store, the one at index 1 holding the typed message.
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // The screen finishing is what signals that the send has completed.
        waitFor(invite::isFinishing);
        assertEquals(2, backend.state.list("invitations").length());
        assertEquals("Come and join us", backend.state.list("invitations").getJSONObject(1).getString("message"));
    }

    @Test
    public void searchFindsMembersByName() throws Exception {
        JomHomeActivity home = Robolectric.buildActivity(JomHomeActivity.class, logIn("alice", "alice123")).setup().get();
        // The search_friends menu item must start JomSearchActivity with IN_SEARCH_TYPE "members";
        // searching "car" matches one member, whose row opens the profile of user "3".
        home.onOptionsItemSelected(new RoboMenuItem(R.id.search_friends));
        JomSearchActivity search = openNext(home, JomSearchActivity.class);
        assertEquals("members", search.getIntent().getStringExtra("IN_SEARCH_TYPE"));
        ((EditText) search.findViewById(R.id.edtSearch)).setText("car");
        search.findViewById(R.id.btnSearch).performClick();
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.rvSearchResult);
        waitFor(() -> count(list) == 1);
        row(list, 0).performClick();
        assertEquals("3", shadowOf(search).getNextStartedActivity().getStringExtra("IN_USERID"));
    }

    @Test
    public void advancedSearchFindsMatchesAndSaysWhenThereAreNone() throws Exception {
        final JomAdvanceSearchActivity form = open(JomAdvanceSearchActivity.class, new Intent());
        final android.widget.LinearLayout fields = (android.widget.LinearLayout) form.findViewById(R.id.lnrSearchFields);
        // The eight search fields are added to lnrSearchFields after an asynchronous load; only
        // the first gets a value, and "Female" matches just Carol.
        waitFor(() -> fields.getChildCount() == 8);
        ((EditText) fields.getChildAt(0).findViewById(R.id.edtInputBox)).setText("Female");
        form.findViewById(R.id.btnSearch).performClick();
        JomAdvanceSearchResultActivity results = openNext(form, JomAdvanceSearchResultActivity.class);
        final RecyclerView list = (RecyclerView) results.findViewById(R.id.rvResultList);
        waitFor(() -> count(list) == 1);
        assertEquals("Carol Carter", text(row(list, 0), R.id.txtFriendName));

        ((EditText) fields.getChildAt(0).findViewById(R.id.edtInputBox)).setText("Nobody");
        form.findViewById(R.id.btnSearch).performClick();
        openNext(form, JomAdvanceSearchResultActivity.class);
        waitFor(() -> "No Match Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A friends map gets its rows as ContentValues with the keys shown and coordinates as strings;
     * one row yields one marker titled with user_name, and clicking its info window opens the
     * profile of user_id "2".
     */
    @Test
    public void mapsShowAMarkerPerFriendAndOnePlace() throws Exception {
        ContentValues bob = new ContentValues();
        bob.put("user_id", "2");
        bob.put("user_name", "Bob Brewer");
        bob.put("user_lat", "48.8566");
        bob.put("user_long", "2.3522");
        bob.put("user_avatar", backend.url() + "files/avatar2.png");
        bob.put("profile_access", "1");
        ArrayList<ContentValues> friends = new ArrayList<>();
        friends.add(bob);
        JomFriendsMapActivity friendsMap = open(JomFriendsMapActivity.class, new Intent().putExtra("IN_MAPLIST", friends).putExtra("IN_MAP_HEADER", "Friends map"));
        final GoogleMap map = map(friendsMap);
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Bob Brewer", map.getMarkers().get(0).getTitle());
        friendsMap.onInfoWindowClick(map.getMarkers().get(0));
        assertEquals("2", shadowOf(friendsMap).getNextStartedActivity().getStringExtra("IN_USERID"));

        // JomMapActivity takes lat and long as string extras and shows a single marker; its
        // latitude must equal 51.5 within 0.0001.
        JomMapActivity place = Robolectric.buildActivity(JomMapActivity.class, new Intent().putExtra("lat", "51.5").putExtra("long", "-0.12").putExtra("IN_MAP_HEADER", "Picnic")).setup().get();
        final GoogleMap placeMap = map(place);
        waitFor(() -> placeMap.getMarkers().size() == 1);
        assertEquals(51.5, placeMap.getMarkers().get(0).getPosition().latitude, 0.0001);
    }

    /**
     * getExtendedMapAsync hands the map to a callback, and a local captured by the anonymous class
     * must be effectively final, so the map goes into a one-element array; waitFor then blocks
     * until that slot is filled. The activity must hold a SupportMapFragment under R.id.maps.
     */
    private static GoogleMap map(android.support.v4.app.FragmentActivity activity) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.maps)).getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
