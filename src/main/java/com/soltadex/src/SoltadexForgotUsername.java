/*
 * Validates one e-mail field and posts a jomsocial user request for it, taking the task name from
 * getTask and the toolbar title from getTitleID. SoltadexForgotPassword overrides just those two
 * hooks and reuses the whole screen for password resets. The Send click runs the checks, and only
 * a valid address reaches sendRequest, which shows a loading dialog that both callbacks hide. A
 * 200 reply is shown as a toast and closes the screen; any other outcome leaves the form open for
 * another try.
 */
package com.soltadex.src;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.soltadex.deeplinkin.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends a forgotten username to the account's e-mail address.
 */
public class SoltadexForgotUsername extends SoltadexCoreMaster {

    private TextInputLayout tilEmail;
    private SmartEditText edtEmail;
    private SmartButton btnCancel, btnSend;

    @Override
    public int getLayoutID() {
        return R.layout.soltadex_forgot;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        edtEmail = (SmartEditText) findViewById(R.id.edtEmail);
        btnCancel = (SmartButton) findViewById(R.id.btnCancel);
        btnSend = (SmartButton) findViewById(R.id.btnSend);
    }

    @Override
    public void setActionListeners() {
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before both checks and before sending, so leading and trailing spaces
                // never reach the server.
                String email = edtEmail.getText().toString().trim();
                // The checks run in order and stop at the first failure: blank input shows the
                // required message without calling emailValidator, and a passing address clears
                // any earlier error before the request is sent.
                if (TextUtils.isEmpty(email)) {
                    tilEmail.setError(getString(R.string.validation_value_required));
                } else if (!SmartUtils.emailValidator(email)) {
                    tilEmail.setError(getString(R.string.validation_invalid_email));
                } else {
                    tilEmail.setError(null);
                    sendRequest(email);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and the toolbar's up arrow both just close the screen without sending
                // anything.
                supportFinishAfterTransition();
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(getTitleID()));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Overridden by SoltadexForgotPassword to change the title; read once, when the app bar is set
     * up.
     */
    protected int getTitleID() {
        return R.string.header_forgot_username;
    }

    /**
     * sendRequest uses the returned name twice, as the request TAG and as extTask in the body, so
     * an override changes both together.
     */
    protected String getTask() {
        return "forgotUsername";
    }

    /**
     * Asks the server to mail the account of the address; a done request closes the screen
     * after its message, a refused one shows the server's message.
     */
    private void sendRequest(String email) {
        // Shown before the request is queued; onResponseReceived and onResponseError both hide it.
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, getTask());
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "user");
            jsonObject.put("extTask", getTask());
            JSONObject taskData = new JSONObject();
            taskData.put("email", email);
            jsonObject.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCached, int statusCode) {
                SmartUtils.hideLoadingDialog();
                if (statusCode == 200) {
                    // optString gives an empty string when the reply has no message, so the toast
                    // may be blank but nothing throws. A non-200 code only hides the dialog and
                    // keeps the screen open.
                    SmartUtils.tong(getApplicationContext(), response.optString("message"));
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);
    }
}
