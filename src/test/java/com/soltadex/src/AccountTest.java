/*
 * Robolectric tests follow the account flows that start on the login screen: the two-step sign-up,
 * resending activation, the forgotten username and password requests, and Facebook sign-in for a
 * new member or an existing one. Each test clicks through the screens with openNext or waitForNext
 * and types into fields by id. It then checks the errors shown, or the users and mails kept in the
 * backend's stored state. The row helper finds a generated profile form row by the ContentValues
 * tag its view carries.
 */
package com.soltadex.src;

import android.content.ContentValues;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.soltadex.AppTestSupport;
import com.soltadex.deeplinkin.JomHomeActivity;
import com.soltadex.deeplinkin.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /**
     * The view is cast to EditText, so id must name one.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Scans only the form's direct children and skips untagged ones, returning the first whose
     * ContentValues tag has a matching caption; if none matches, the test fails with an
     * AssertionError naming the caption.
     */
    private static View row(LinearLayout form, String caption) {
        for (int i = 0; i < form.getChildCount(); i++) {
            ContentValues field = (ContentValues) form.getChildAt(i).getTag();
            if (field != null && caption.equals(field.getAsString("caption"))) {
                return form.getChildAt(i);
            }
        }
        throw new AssertionError("no field " + caption);
    }

    /**
     * Step 1 rejects a malformed e-mail first. Before step 2 builds its form, the backend's
     * profile fields are changed: field 3 gets privacy "none" and field 8 becomes required.
     */
    @Test
    public void signUpCreatesAnAccountThatCanLogIn() throws Exception {
        SoltadexLoginActivity login = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        login.findViewById(R.id.btnSignUp).performClick();
        SoltadexRegistrationStep1Activity step1 = openNext(login, SoltadexRegistrationStep1Activity.class);
        type(step1, R.id.edtName, "Erin Ellis");
        type(step1, R.id.edtUserName, "erin");
        type(step1, R.id.edtPassword, "erin123");
        type(step1, R.id.edtEmail, "not-an-address");
        step1.findViewById(R.id.btnNext).performClick();
        assertEquals(step1.getString(R.string.validation_invalid_email), ((TextInputLayout) step1.findViewById(R.id.tilEmail)).getError());
        type(step1, R.id.edtEmail, "erin@example.com");
        step1.findViewById(R.id.btnNext).performClick();
        // The field edits come after step 1's Next and before step 2 is opened, so the form that
        // step 2 loads sees them.
        backend.state.find("profileFields", "id", "3").put("privacy", "none");
        backend.state.find("profileFields", "id", "8").put("required", "1");

        final SoltadexRegistrationStepMiddleActivity step2 = openNext(step1, SoltadexRegistrationStepMiddleActivity.class);
        final LinearLayout form = (LinearLayout) step2.findViewById(R.id.lnr_form);
        waitFor(() -> form.getChildCount() > 0);
        // Submitting with the fields empty must mark Birthdate and Hometown as required.
        step2.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        EditText birthdate = (EditText) row(form, "Birthdate").findViewById(R.id.edtInputBoxClickable);
        assertEquals(step2.getString(R.string.validation_value_required), birthdate.getError());
        EditText hometown = (EditText) row(form, "Hometown").findViewById(R.id.edtInputBoxMap);
        assertEquals(step2.getString(R.string.validation_value_required), hometown.getError());
        hometown.setText("Lyon");
        // No user named erin exists yet, so the failed submit created nothing.
        assertNull(backend.state.find("users", "username", "erin"));

        birthdate.setText("02-03-1990");
        ((EditText) row(form, "About me").findViewById(R.id.edtInputArea)).setText("Hello");
        step2.onOptionsItemSelected(new RoboMenuItem(R.id.action_submit));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        JSONObject erin = backend.state.find("users", "username", "erin");
        // Profile values are stored as arrays keyed by field id: field 3 holds the About me text,
        // and field 1 holds Male although the test never set it.
        assertEquals("Hello", erin.getJSONObject("profile").getJSONArray("3").getString(0));
        assertEquals("Male", erin.getJSONObject("profile").getJSONArray("1").getString(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(step2::isFinishing);

        // A fresh login screen with the new username and password must reach the home screen.
        SoltadexLoginActivity again = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        type(again, R.id.edtUserName, "erin");
        type(again, R.id.edtPassword, "erin123");
        again.findViewById(R.id.btnLogin).performClick();
        waitForNext(again, JomHomeActivity.class);
    }

    /**
     * An unknown address keeps the screen open with an explanation; a known address closes it, and
     * the first mail in the outbox goes to that address.
     */
    @Test
    public void resendActivationClosesForAWaitingAccountAndExplainsAnUnknownAddress() throws Exception {
        SoltadexLoginActivity login = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        login.findViewById(R.id.btnResendActivationCode).performClick();
        final SoltadexResendActivation resend = openNext(login, SoltadexResendActivation.class);
        type(resend, R.id.edtEmail, "nobody@example.com");
        resend.findViewById(R.id.btnSend).performClick();
        waitFor(() -> shows(resend.findViewById(android.R.id.content), "No member uses this e-mail address."));
        type(resend, R.id.edtEmail, "dave@example.com");
        resend.findViewById(R.id.btnSend).performClick();
        waitFor(resend::isFinishing);
        assertEquals("dave@example.com", backend.state.list("outbox").getJSONObject(0).getString("to"));
    }

    @Test
    public void forgotUsernameMailsAKnownAccountAndForgotPasswordExplainsAnUnknownOne() throws Exception {
        SoltadexLoginActivity login = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        login.findViewById(R.id.btnForgetUserName).performClick();
        final SoltadexForgotUsername forgotUsername = openNext(login, SoltadexForgotUsername.class);
        type(forgotUsername, R.id.edtEmail, "bob@example.com");
        forgotUsername.findViewById(R.id.btnSend).performClick();
        waitFor(forgotUsername::isFinishing);
        // The mail for the known address has the subject "username".
        assertEquals("username", backend.state.list("outbox").getJSONObject(0).getString("subject"));

        login.findViewById(R.id.btnForgetPassword).performClick();
        final SoltadexForgotPassword forgotPassword = openNext(login, SoltadexForgotPassword.class);
        forgotPassword.findViewById(R.id.btnSend).performClick();
        // An empty e-mail is rejected on the field itself before anything is sent.
        assertEquals(forgotPassword.getString(R.string.validation_value_required), ((TextInputLayout) forgotPassword.findViewById(R.id.tilEmail)).getError());
        type(forgotPassword, R.id.edtEmail, "nobody@example.com");
        forgotPassword.findViewById(R.id.btnSend).performClick();
        waitFor(() -> shows(forgotPassword.findViewById(android.R.id.content), "No member uses this e-mail address."));
        // The outbox still holds one mail, so the unknown address sent nothing.
        assertEquals(1, backend.state.list("outbox").length());
    }

    /**
     * Signs in through Facebook three times: first creating member fay with the Facebook id, then
     * logging straight in as that linked member, and, after the link is cleared, linking the same
     * Facebook id to alice.
     */
    @Test
    public void facebookSignInMakesANewMemberWhoIsThenLinked() throws Exception {
        com.soltadex.deeplinkin.JomConfigurations.setIsEnableTerms("0");
        SoltadexLoginActivity login = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        login.findViewById(R.id.btnFbLogin).performClick();
        final SoltadexFacebookUser chooser = waitForNext(login, SoltadexFacebookUser.class);
        waitFor(() -> chooser.findViewById(R.id.btnNewUser).isEnabled());
        chooser.findViewById(R.id.btnNewUser).performClick();
        // The intent is peeked before openNext takes it, so the new-user screen can be built again
        // later from the same intent.
        android.content.Intent newUserIntent = shadowOf(chooser).peekNextStartedActivity();
        SoltadexFacebookNewUser newUser = openNext(chooser, SoltadexFacebookNewUser.class);
        // The terms checkbox must be shown even though terms were switched off with "0" before
        // login.
        assertTrue(newUser.findViewById(R.id.chkTermsNCondition).isShown());
        type(newUser, R.id.edtUserName, "fay");
        ((android.widget.CheckBox) newUser.findViewById(R.id.chkTermsNCondition)).setChecked(true);
        newUser.findViewById(R.id.btnCreate).performClick();
        waitForNext(newUser, JomHomeActivity.class);
        // The new member is stored with the Facebook id the sign-in returned.
        assertEquals("100000000000001", backend.state.find("users", "username", "fay").getString("fbid"));

        SoltadexLoginActivity linked = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        linked.findViewById(R.id.btnFbLogin).performClick();
        waitForNext(linked, JomHomeActivity.class);

        // The configuration now loaded enables the terms: they must be accepted, and their link opens them.
        final SoltadexFacebookNewUser withTerms = Robolectric.buildActivity(SoltadexFacebookNewUser.class, newUserIntent).setup().get();
        type(withTerms, R.id.edtUserName, "fay2");
        // The box is left unticked, so creating must stop with the accept-terms message.
        withTerms.findViewById(R.id.btnCreate).performClick();
        waitFor(() -> shows(withTerms.findViewById(android.R.id.content), withTerms.getString(R.string.accept_terms_and_condition)));
        android.widget.TextView terms = (android.widget.TextView) withTerms.findViewById(R.id.txtTermsNCondition);
        ((android.text.Spanned) terms.getText()).getSpans(0, terms.length(), android.text.style.ClickableSpan.class)[0].onClick(terms);
        com.smart.common.IjoomerWebClientActivity page = waitForNext(withTerms, com.smart.common.IjoomerWebClientActivity.class);
        assertTrue(shows(page.findViewById(android.R.id.content), "Be kind to other members."));

        // Unlinked again, the Facebook account can be linked to an existing member instead.
        backend.state.find("users", "username", "fay").put("fbid", "").put("email", "fay@example.org");
        SoltadexLoginActivity relink = Robolectric.buildActivity(SoltadexLoginActivity.class).setup().get();
        relink.findViewById(R.id.btnFbLogin).performClick();
        SoltadexFacebookUser choice = waitForNext(relink, SoltadexFacebookUser.class);
        choice.findViewById(R.id.btnExistingUser).performClick();
        SoltadexFacebookExistingUser existing = openNext(choice, SoltadexFacebookExistingUser.class);
        type(existing, R.id.edtUserName, "alice");
        type(existing, R.id.edtPassword, "alice123");
        existing.findViewById(R.id.btnLogin).performClick();
        waitForNext(existing, JomHomeActivity.class);
        // Logging in as alice from the existing-member screen moves the Facebook id onto her
        // record.
        assertEquals("100000000000001", backend.state.find("users", "username", "alice").getString("fbid"));
        // The login request saved in shared preferences must not contain alice's password.
        assertTrue(!com.smart.framework.SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("loginReqObject", "").contains("alice123"));
    }
}
