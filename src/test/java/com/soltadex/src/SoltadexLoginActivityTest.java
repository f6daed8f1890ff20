/*
 * Tests the login screen through its real widgets. typeAndLogIn builds a fresh activity, fills in
 * the user name and password fields, and clicks the login button. The three tests check three
 * outcomes: empty fields put the "required" error on both inputs, and a wrong password shows the
 * backend's message without starting any screen. A valid seed login starts the home screen on its
 * first tab, stores the user and the login request without the password, and finishes the login
 * screen.
 */
package com.soltadex.src;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.smart.framework.SmartApplication;
import com.soltadex.AppTestSupport;
import com.soltadex.deeplinkin.JomHomeActivity;
import com.soltadex.deeplinkin.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoltadexLoginActivityTest extends AppTestSupport {

    /**
     * Replaced by each typeAndLogIn call. The assertions read the activity from the latest call.
     */
    private SoltadexLoginActivity login;

    private void typeAndLogIn(String username, String password) {
        // setup() drives the activity through create, start and resume before the fields are
        // filled.
        login = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.edtUserName)).setText(username);
        ((android.widget.EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void emptyFieldsAreRequired() {
        typeAndLogIn("", "");
        // Both inputs must carry the error, so validation has to check every field rather than
        // stop at the first empty one.
        assertEquals(login.getString(R.string.validation_value_required), ((TextInputLayout) login.findViewById(R.id.tilUserName)).getError());
        assertEquals(login.getString(R.string.validation_value_required), ((TextInputLayout) login.findViewById(R.id.tilPassword)).getError());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        typeAndLogIn("alice", "wrong");
        final View content = login.findViewById(android.R.id.content);
        // The message text is the one the backend returns with its 401 reply for a wrong username
        // or password.
        waitFor(() -> shows(content, "Invalid username or password."));
        // getNextStartedActivity gives null when nothing was launched, so a failed login must not
        // leave the screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aSeedUserLandsOnTheHomeScreensFirstTab() throws Exception {
        typeAndLogIn("alice", "alice123");
        // peekNextStartedActivity does not consume the intent, so the getNextStartedActivity call
        // that follows still returns it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(JomHomeActivity.class.getName(), home.getComponent().getClassName());
        // TO_INSTANCE is a JSON string, and its itemview names the tab the home screen should
        // open.
        assertEquals("JomActivities", new JSONObject(home.getStringExtra("TO_INSTANCE")).getString("itemview"));
        JSONObject user = new JSONObject(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("loggedInUserData", "{}"));
        assertEquals("1", user.getString("user_id"));
        String kept = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("loginReqObject", "");
        assertEquals("alice", new JSONObject(kept).getJSONObject("taskData").getString("username"));
        // The stored request must keep the user name but not contain the password text anywhere.
        assertTrue(!kept.contains("alice123"));

        // The home screen is built from the exact intent the login started, so the tab check below
        // uses the extras that login sent.
        ActivityController<JomHomeActivity> controller = Robolectric.buildActivity(JomHomeActivity.class, home).setup();
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(login.isFinishing());
    }
}
