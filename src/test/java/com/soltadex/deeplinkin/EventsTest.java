/*
 * Exercises the event screens under Robolectric against the test backend of AppTestSupport: the
 * events host with its all, mine, past and search tabs and paged loading, the event detail
 * screen's buttons, the edit form for changing and creating events, the guest list with its
 * per-member actions and mail dialog, and join requests with friend invitations. Tests seed or
 * change backend state first, build each screen from an Intent, and drive it through views, menu
 * items, popups and dialogs. They then wait for the effect to show in the backend state or in the
 * lists. Only the first screen of a test goes through open, which signs in; later screens of the
 * same test rely on that sign-in.
 */
package com.soltadex.deeplinkin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.soltadex.AppTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTestSupport {

    /**
     * Returns 0 until an adapter is attached, so waitFor conditions can be polled before the first
     * load without a NullPointerException.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // Signing in before the build makes the screen's first requests go out as that account.
        logIn("alice", "alice123");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private JSONObject attendance(String event, String user) throws Exception {
        // find2 gives the index of the eventMembers entry matching both event and user, negative
        // when there is none; this turns that into the entry or null, so a test can wait for a
        // membership to disappear.
        int index = backend.state.find2("eventMembers", "event", event, "user", user);
        return index < 0 ? null : backend.state.list("eventMembers").getJSONObject(index);
    }

    /**
     * Form rows carry their field description as a ContentValues tag, and the row is found by its
     * "caption" value. Rows without a tag are skipped, and an unknown caption fails the test with
     * the caption named.
     */
    private static View field(LinearLayout form, String caption) {
        for (int i = 0; i < form.getChildCount(); i++) {
            ContentValues row = (ContentValues) form.getChildAt(i).getTag();
            if (row != null && caption.equals(row.getAsString("caption"))) {
                return form.getChildAt(i);
            }
        }
        throw new AssertionError("no field " + caption);
    }

    @Test
    public void eventsTabsFilterPageAndSearch() throws Exception {
        // Giving event 102 an end date on a later day makes it a two-day event, beside the one-day
        // event bound at position 0.
        backend.state.find("events", "id", "102").put("enddate", "2027-02-03 11:00:00");
        final JomEventsActivity events = open(JomEventsActivity.class, new Intent());
        final RecyclerView all = (RecyclerView) fragment(events, JomAllEventsFragment.class).getView().findViewById(R.id.lstEvent);
        waitFor(() -> count(all) == 10);
        // A one-day event's row, reused for a two-day event, shows the end date again.
        row(all, 0);
        RecyclerView.ViewHolder oneDay = all.findViewHolderForAdapterPosition(0);
        // Binding position 1 into the holder of position 0 checks that the time line hidden for a
        // one-day event is shown again; notifyDataSetChanged then rebinds every row to its own
        // data.
        all.getAdapter().onBindViewHolder(oneDay, 1);
        assertEquals(android.view.View.VISIBLE, oneDay.itemView.findViewById(R.id.txtEventTime).getVisibility());
        all.getAdapter().notifyDataSetChanged();
        ((Spinner) events.findViewById(R.id.spnEventCategory)).setSelection(1);
        waitFor(() -> count(all) == 10 && "Picnic".equals(text(row(all, 0), R.id.txtEventTitle)));
        // A page that fails takes its footer away and leaves paging open.
        com.smart.framework.SmartApplication app = (com.smart.framework.SmartApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // Reaching row 9, the last of the first page, asks for the next page. With the domain
        // pointed at an address that does not answer, that request fails, and the sleep gives it
        // time to fail before the list is checked to still hold its ten events with no footer row.
        app.DOMAIN_NAME = "http://localhost:1/";
        row(all, 9);
        Thread.sleep(200);
        waitFor(() -> count(all) == 10);
        app.DOMAIN_NAME = backend.url();
        // Scrolling back to the top and down again asks for the next page once more, which shows
        // that a failed page leaves paging open; the two extra events bring the count to 12.
        row(all, 0);
        row(all, 9);
        waitFor(() -> count(all) == 12);
        assertEquals("Trail run 12", text(row(all, 11), R.id.txtEventTitle));

        ViewPager pager = (ViewPager) events.findViewById(R.id.vpEvents);
        pager.setCurrentItem(1);
        final RecyclerView mine = (RecyclerView) fragment(events, JomMyEventsFragment.class).getView().findViewById(R.id.lstEvent);
        waitFor(() -> count(mine) == 3);
        pager.setCurrentItem(2);
        final RecyclerView past = (RecyclerView) fragment(events, JomPastEventsFragment.class).getView().findViewById(R.id.lstEvent);
        waitFor(() -> count(past) == 2);
        // Tab 3 holds the search results; searching for poetry returns one event, whose row opens
        // event 113.
        pager.setCurrentItem(3);
        ((EditText) events.findViewById(R.id.edtEventSearch)).setText("poetry");
        events.findViewById(R.id.btnEventSearch).performClick();
        final RecyclerView found = (RecyclerView) fragment(events, JomSearchEventFragment.class).getView().findViewById(R.id.lstEvent);
        waitFor(() -> count(found) == 1);
        row(found, 0).performClick();
        assertEquals("113", shadowOf(events).getNextStartedActivity().getStringExtra("IN_EVENT_ID"));
        ((EditText) events.findViewById(R.id.edtEventSearch)).setText("zebra");
        events.findViewById(R.id.btnEventSearch).performClick();
        waitFor(() -> count(found) == 0);
    }

    @Test
    public void eventScreenLeadsToWhatBelongsToTheEvent() throws Exception {
        final JomEventDetailActivity detail = open(JomEventDetailActivity.class, new Intent().putExtra("IN_EVENT_ID", "101"));
        // The title shown means the detail request has answered and the buttons now carry the
        // event's data.
        waitFor(() -> "Picnic".equals(text(detail.findViewById(android.R.id.content), R.id.txtEventTitle)));
        detail.findViewById(R.id.btnEventGuests).performClick();
        // getNextStartedActivity takes each started Intent off the queue, so each check sees the
        // activity that the click just before it started.
        Intent guests = shadowOf(detail).getNextStartedActivity();
        assertEquals("guest", guests.getStringExtra("IN_TYPE"));
        // The guests screen receives the whole event as a one-element list of ContentValues, not
        // just its id.
        assertEquals("101", ((ArrayList<ContentValues>) guests.getSerializableExtra("IN_EVENT_DETAILS")).get(0).getAsString("id"));
        detail.findViewById(R.id.btnEventNotGoing).performClick();
        assertEquals("notgoing", shadowOf(detail).getNextStartedActivity().getStringExtra("IN_TYPE"));
        detail.findViewById(R.id.btnEventInvitations).performClick();
        assertEquals("101", shadowOf(detail).getNextStartedActivity().getStringExtra("IN_EVENT_ID"));
        detail.findViewById(R.id.btnEventInviteFriends).performClick();
        assertEquals("101", shadowOf(detail).getNextStartedActivity().getStringExtra("IN_UNIQUEID"));
        detail.findViewById(R.id.btnEventEdit).performClick();
        // Only the edit button starts its screen for a result.
        assertEquals("101", shadowOf(detail).getNextStartedActivityForResult().intent.getStringExtra("IN_EVENT_ID"));
        detail.findViewById(R.id.btnEventMap).performClick();
        // The expected latitude is the one stored for event 101 in the backend data.
        assertEquals("45.777", shadowOf(detail).getNextStartedActivity().getStringExtra("lat"));
        detail.findViewById(R.id.btnEventPost).performClick();
        assertEquals("event", shadowOf(detail).getNextStartedActivity().getStringExtra("IN_POST_TYPE"));
    }

    @Test
    public void eventsAreEditedAndCreatedThroughTheForm() throws Exception {
        // Category "2" is set before opening so the test can show that saving a changed title
        // keeps the category the form loaded.
        backend.state.find("events", "id", "101").put("category", "2");
        final JomEditEventActivity edit = open(JomEditEventActivity.class, new Intent().putExtra("IN_EVENT_ID", "101"));
        final LinearLayout form = (LinearLayout) edit.findViewById(R.id.lnr_form);
        // The form is built from the loaded event; seven rows means every field is present,
        // including Title, Location, Start and End used below.
        waitFor(() -> form.getChildCount() == 7);
        EditText title = (EditText) field(form, "Title").findViewById(R.id.edtInputBox);
        assertEquals("Picnic", title.getText().toString());
        title.setText("");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        // Submitting with an empty title marks the title field with the required-value error and
        // sends nothing.
        assertEquals(edit.getString(R.string.validation_value_required), title.getError());
        title.setText("Big picnic");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        // After a valid submit the screen shows an AlertDialog with a neutral button once the
        // server has answered; pressing that button closes the screen with RESULT_OK.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null);
        answerDialog(DialogInterface.BUTTON_NEUTRAL);
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Big picnic", backend.state.find("events", "id", "101").getString("title"));
        assertEquals("2", backend.state.find("events", "id", "101").getString("category"));

        // With no IN_EVENT_ID and with IN_GROUP_ID, the same form creates a new event in group 2.
        final JomEditEventActivity create = Robolectric.buildActivity(JomEditEventActivity.class, new Intent().putExtra("IN_GROUP_ID", "2")).setup().get();
        final LinearLayout newForm = (LinearLayout) create.findViewById(R.id.lnr_form);
        waitFor(() -> newForm.getChildCount() == 7);
        ((EditText) field(newForm, "Title").findViewById(R.id.edtInputBox)).setText("Book swap");
        ((EditText) field(newForm, "Location").findViewById(R.id.edtInputBoxMap)).setText("Library, Lyon");
        ((EditText) field(newForm, "Start").findViewById(R.id.edtInputBoxClickable)).setText("2027-04-01 18:00:00");
        ((EditText) field(newForm, "End").findViewById(R.id.edtInputBoxClickable)).setText("2027-04-01 20:00:00");
        // The location field uses a map-linked input and the dates use clickable inputs, so each
        // is reached by its own view id; creation is then confirmed by polling the backend for the
        // new title.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        waitFor(() -> backend.state.find("events", "title", "Book swap") != null);
        assertEquals("2", backend.state.find("events", "title", "Book swap").getString("group"));
    }

    @Test
    public void membersAreManagedAndMailed() throws Exception {
        // The guests screen gets its event as hand-built ContentValues, with an attendee value
        // matching IN_ATTENDEE.
        ContentValues event = new ContentValues();
        event.put("id", "101");
        event.put("title", "Picnic");
        event.put("attendee", "2");
        ArrayList<ContentValues> details = new ArrayList<>();
        details.add(event);
        final JomEventMembersActivity guests = open(JomEventMembersActivity.class, new Intent().putExtra("IN_EVENT_DETAILS", details)
                .putExtra("IN_TYPE", "guest").putExtra("IN_ATTENDEE", "2").putExtra("IN_SEND_EMAIL", "1"));
        final RecyclerView list = (RecyclerView) guests.findViewById(R.id.lstEventMembers);
        waitFor(() -> count(list) == 2);
        // The viewer's own row, reused for another guest, shows that guest's options again.
        row(list, 0);
        // Row 0 is the viewer's own row; binding position 1 into its holder checks that the
        // options button hidden there is shown again for another guest, and notifyDataSetChanged
        // puts every row back.
        RecyclerView.ViewHolder own = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().onBindViewHolder(own, 1);
        assertEquals(android.view.View.VISIBLE, own.itemView.findViewById(R.id.btnOptions).getVisibility());
        list.getAdapter().notifyDataSetChanged();
        row(list, 1).findViewById(R.id.btnOptions).performClick();
        // The second row's administrator label shows before the action; choosing set-as-admin
        // toggles it, which is stored as admin "0" for user 2 and hides the label.
        assertEquals(android.view.View.VISIBLE, row(list, 1).findViewById(R.id.txtGroupAdministrator).getVisibility());
        choosePopupItem(R.id.action_setas_event_admin);
        waitFor(() -> "0".equals(attendance("101", "2").getString("admin")));
        waitFor(() -> row(list, 1).findViewById(R.id.txtGroupAdministrator).getVisibility() == android.view.View.GONE);

        row(list, 1).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_block_user);
        // Block and ignore each ask for confirmation; the positive answer sends the request, which
        // is recorded with by "1" and user "2".
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.state.find2("blocks", "by", "1", "user", "2") >= 0);

        row(list, 1).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_ignore);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.state.find2("ignores", "by", "1", "user", "2") >= 0);

        guests.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_mail));
        AlertDialog mail = (AlertDialog) ShadowDialog.getLatestDialog();
        // A positive press with an empty title leaves the dialog open, with the required-value
        // error on the title field.
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mail.isShowing());
        assertEquals(guests.getString(R.string.validation_value_required), ((EditText) mail.findViewById(R.id.edtEventSendMailTitle)).getError());
        ((EditText) mail.findViewById(R.id.edtEventSendMailTitle)).setText("Bring drinks");
        ((EditText) mail.findViewById(R.id.edtEventSendMailMessage)).setText("Everyone brings something to drink.");
        mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filled-in mail reaches the backend as exactly one eventMails entry.
        waitFor(() -> backend.state.list("eventMails").length() == 1);

        // A copy of the event with attendee "1" opens the maybe list, which holds one member;
        // removing that member must delete user 5's attendance for event 101.
        ContentValues maybeEvent = new ContentValues(event);
        maybeEvent.put("attendee", "1");
        ArrayList<ContentValues> maybeDetails = new ArrayList<>();
        maybeDetails.add(maybeEvent);
        final JomEventMembersActivity maybe = Robolectric.buildActivity(JomEventMembersActivity.class, new Intent().putExtra("IN_EVENT_DETAILS", maybeDetails)
                .putExtra("IN_TYPE", "maybe").putExtra("IN_ATTENDEE", "1").putExtra("IN_SEND_EMAIL", "3")).setup().get();
        final RecyclerView maybeList = (RecyclerView) maybe.findViewById(R.id.lstEventMembers);
        waitFor(() -> count(maybeList) == 1);
        row(maybeList, 0).findViewById(R.id.btnOptions).performClick();
        choosePopupItem(R.id.action_remove_from_event);
        // Removal may or may not ask for confirmation first, so the dialog is answered only when
        // one is showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
        waitFor(() -> attendance("101", "5") == null);
    }

    @Test
    public void joinRequestsAreApprovedAndFriendsInvited() throws Exception {
        final JomEventInvitationsActivity requests = open(JomEventInvitationsActivity.class, new Intent().putExtra("IN_EVENT_ID", "101").putExtra("IN_EVENT_TITLE", "Picnic"));
        final RecyclerView list = (RecyclerView) requests.findViewById(R.id.lstEventInvitations);
        waitFor(() -> count(list) == 1);
        // Accepting the single join request turns user 3's attendance for event 101 into status
        // guest.
        row(list, 0).findViewById(R.id.btnAccept).performClick();
        waitFor(() -> "guest".equals(attendance("101", "3").getString("status")));

        final JomEventInviteFriendsActivity invite = Robolectric.buildActivity(JomEventInviteFriendsActivity.class, new Intent().putExtra("IN_UNIQUEID", "113")).setup().get();
        final RecyclerView friends = (RecyclerView) invite.findViewById(R.id.rvSelectFriends);
        waitFor(() -> count(friends) == 2);
        // Selecting all friends and sending invites users 2 and 5 to event 113 and closes the
        // screen.
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectall));
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(invite::isFinishing);
        assertEquals("invited", attendance("113", "2").getString("status"));
        assertEquals("invited", attendance("113", "5").getString("status"));

        final JomEventInviteFriendsActivity again = Robolectric.buildActivity(JomEventInviteFriendsActivity.class, new Intent().putExtra("IN_UNIQUEID", "113")).setup().get();
        final RecyclerView invited = (RecyclerView) again.findViewById(R.id.rvSelectFriends);
        // The same two friends are still listed once invited; sending again must end with the
        // latest dialog no longer showing while the screen stays open.
        waitFor(() -> count(invited) == 2);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectall));
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.isFinishing());
    }
}
