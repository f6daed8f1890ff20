/*
 * Screen that asks the server to resend an account activation code to an e-mail address the user
 * types in. The overridden hooks supply the layout, bind the views, and attach click handlers.
 * Send checks the trimmed address before building a JSON request, which is queued on the shared
 * web manager. A 200 response closes the screen. Cancel and the toolbar's up arrow both close it
 * without sending anything.
 */
package com.soltadex.src;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.soltadex.deeplinkin.R;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SoltadexResendActivation extends SoltadexCoreMaster {

    /**
     * These views are bound in initComponents, and the click handlers use them, so they must be
     * bound before setActionListeners runs.
     */
    private TextInputLayout tilEmail;
    private SmartEditText edtEmail;
    private SmartButton btnCancel, btnSend;

    @Override
    public int getLayoutID() {
        return R.layout.soltadex_resend_activation_code;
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
    public void prepareViews() {
        super.prepareViews();
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = true;

                // The text is trimmed first, so input of only spaces counts as empty and shows the
                // required-value error rather than the invalid-email one. Because of the else-if,
                // at most one error is shown per click.
                if (TextUtils.isEmpty(edtEmail.getText().toString().trim())) {
                    tilEmail.setError(getString(R.string.validation_value_required));
                    isValid = false;
                } else if (!SmartUtils.emailValidator(edtEmail.getText().toString().trim())) {
                    tilEmail.setError(getString(R.string.validation_invalid_email));
                    isValid = false;
                }

                // Only valid input triggers the request. Otherwise the error stays on the text
                // input layout and nothing is sent.
                if (isValid) {
                    resendActivation();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    /**
     * Asks the server to resend the activation code to the entered e-mail address
     * and closes the screen on a successful response.
     */
    private void resendActivation() {
        // The loading dialog opened here is closed in both the response and the error callbacks,
        // so every finished request dismisses it.
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> hashMap = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getConfiguration");
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        // The body names the extension, view and task to run, and nests the trimmed e-mail under
        // taskData.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("extName", "jomsocial");
            jsonObject.put("extView", "user");
            jsonObject.put("extTask", "activationResend");

            JSONObject jsonObjectTaskData = new JSONObject();
            try {
                jsonObjectTaskData.put("email", edtEmail.getText().toString().trim());
            } catch (Throwable e) {
            }

            jsonObject.put("taskData", jsonObjectTaskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jsonObject);
        hashMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCached, int statusCode) {
                SmartUtils.hideLoadingDialog();

                // Only status 200 closes the screen. Any other code just hides the dialog and
                // leaves the form open for another try.
                if (statusCode == 200) {
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                // On error only the dialog is hidden, and the user stays on the form.
                SmartUtils.hideLoadingDialog();
            }
        });
        // The request runs asynchronously, so this method returns at once and the outcome arrives
        // only through the listener above.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(hashMap, null, "", true);
    }

    @Override
    public void manageAppBar(ActionBar mActionBar, Toolbar mToolbar, ActionBarDrawerToggle mActionBarDrawerToggle) {
        // The up arrow is shown and wired below to close the screen, just as Cancel does.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDefaultDisplayHomeAsUpEnabled(true);
        mToolbar.setTitle(getString(R.string.header_resend_activation_code));

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }
}
