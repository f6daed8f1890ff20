/*
 * Lets the signed-in user invite people by email: the screen collects recipients and a message,
 * and the send menu item checks that the recipient field is not empty before posting the
 * invitation. The request is built as a JSON payload and queued through SmartWebManager. A
 * progress dialog stays up until a response or error arrives, and only an HTTP 200 closes the
 * screen. Layout and view setup come through the JomMasterActivity hooks getLayoutID and
 * initComponents.
 */
package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.smart.customviews.SmartEditText;
import com.smart.customviews.TagsEditText;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomFriendsInviteActivity extends JomMasterActivity {

    private SmartEditText edtInviteFrom;
    /**
     * Recipient field, read as plain text and sent with spaces turned into commas.
     */
    private TagsEditText edtInviteTo;
    private SmartEditText edtInviteMessage;

    @Override
    public int getLayoutID() {
        return R.layout.jom_friends_invite;
    }

    @Override
    public void initComponents() {
        super.initComponents();


        edtInviteFrom = (SmartEditText) findViewById(R.id.edtInviteFrom);
        edtInviteTo = (TagsEditText) findViewById(R.id.edtInviteTo);
        edtInviteMessage = (SmartEditText) findViewById(R.id.edtInviteMessage);

        // Logging the user detail is wrapped so that any exception from getLoggedUserDetail or its
        // toString only prints a stack trace and does not stop setup.
        try {
            Log.v("@@@XXX", " User Data  " + getLoggedUserDetail().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
    }


    /**
     * Shows a progress dialog, then queues one multipart request to the app's domain. Its params
     * name the extension, view and task, and a nested taskData object carries the addresses and
     * message. Both callbacks hide the dialog, but only a 200 finishes the activity, so on other
     * codes or errors the form stays open with its input intact.
     */
    private void inviteFriends(String to, String msg) {
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_please_wait), true);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestHashMap = new HashMap<>();
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "inviteFriends");
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("extName", "jomsocial");
            parameters.put("extView", "friend");
            parameters.put("extTask", "inviteFriend");
            JSONObject taskData = new JSONObject();
            // Failures here are swallowed, so a taskData object is still attached even if it is
            // only partly filled.
            try {
                taskData.put("email", to);
                taskData.put("message", msg);
            } catch (Throwable tx) {
            }
            parameters.put("taskData",taskData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, parameters);
        requestHashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObjectResponse, boolean isResponseFromCache, int responseCode) {
                SmartUtils.hideProgressDialog();
                if (responseCode == 200) {
                    supportFinishAfterTransition();
                }
            }
            @Override
            public void onResponseError() {
                SmartUtils.hideProgressDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestHashMap, null, "", true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send) {
            if (!TextUtils.isEmpty(edtInviteTo.getText().toString())) {
                inviteFriends(edtInviteTo.getText().toString().trim().replace(" ", ","), edtInviteMessage.getText().toString());
            } else {
                edtInviteTo.setError(getString(R.string.validation_value_required));
            }
            // The event is consumed even when validation fails, so the superclass never sees the
            // send item.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void manageAppBar(ActionBar supportActionBar, final Toolbar toolbar, ActionBarDrawerToggle toggle) {
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDefaultDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.nav_invite_friends));
        // Both the Up arrow and this navigation click close the screen with any shared-element
        // exit transition.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });

    }
}
