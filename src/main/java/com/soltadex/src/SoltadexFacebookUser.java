/*
 * Offers two ways forward after a Facebook sign-in and passes the caller's IN_FACEBOOK_DATA and
 * IS_VIRTUEMART_LOGIN on to whichever screen is chosen. prepareViews disables the new-member
 * button and posts an applicationConfig request. Both response callbacks turn the button back on,
 * so the new-member screen opens only after JomConfigurations has received the terms flag or the
 * request has failed. The existing-member button is never disabled. Each choice replaces this
 * screen rather than stacking on it.
 */
package com.soltadex.src;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.smart.customviews.SmartButton;
import com.smart.framework.SmartApplication;
import com.smart.webservice.SmartWebManager;
import com.soltadex.deeplinkin.JomConfigurations;
import com.soltadex.deeplinkin.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * After a Facebook sign-in that no account knows: become a new member, or link the Facebook
 * account to an existing one. Both screens get the extras IN_FACEBOOK_DATA and IS_VIRTUEMART_LOGIN.
 * The new-member form shows the terms when the configuration asks for them, so the configuration
 * is loaded here first, with the request the login sends.
 */
public class SoltadexFacebookUser extends SoltadexCoreMaster {

    private SmartButton btnNewUser, btnExistingUser;

    @Override
    public int getLayoutID() {
        return R.layout.soltadex_facebook_user;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        btnNewUser = (SmartButton) findViewById(R.id.btnNewUser);
        btnExistingUser = (SmartButton) findViewById(R.id.btnExistingUser);
    }

    @Override
    public void prepareViews() {
        // Disabled first so a tap cannot open the new-member form before the terms flag has been
        // read; onResponseReceived and onResponseError both re-enable it.
        btnNewUser.setEnabled(false);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getConfiguration");
        // The configuration comes from the same DOMAIN_NAME as the other requests in these
        // screens; the task name in the body selects it, not the URL.
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("task", "applicationConfig");
            JSONObject taskData = new JSONObject();
            taskData.put("device", "android");
            taskData.put("application", "2");
            requestJson.put("taskData", taskData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                // Only a 200 reply is read. With any other code, or a reply missing one of the
                // nested keys configuration, extentionconfig, jomsocial or isEnableTerms (the get
                // calls throw JSONException), JomConfigurations keeps its previous value, and the
                // button is still re-enabled below.
                if (responseCode == 200) {
                    try {
                        JomConfigurations.setIsEnableTerms(response.getJSONObject("configuration").getJSONObject("extentionconfig").getJSONObject("jomsocial").getString("isEnableTerms"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                btnNewUser.setEnabled(true);
            }

            @Override
            public void onResponseError() {
                btnNewUser.setEnabled(true);
            }
        });
        SmartWebManager.getInstance(this).addToRequestQueueMultipart(requestParams, null, "", false);
    }

    @Override
    public void setActionListeners() {
        btnNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(SoltadexFacebookNewUser.class);
            }
        });
        btnExistingUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(SoltadexFacebookExistingUser.class);
            }
        });
    }

    /**
     * Copies both extras from this screen's own intent onto the next one, so a missing
     * IN_FACEBOOK_DATA is passed on as null and a missing IS_VIRTUEMART_LOGIN as false. finish()
     * drops this chooser, so Back from the chosen screen does not return here.
     */
    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("IN_FACEBOOK_DATA", getIntent().getStringExtra("IN_FACEBOOK_DATA"));
        intent.putExtra("IS_VIRTUEMART_LOGIN", getIntent().getBooleanExtra("IS_VIRTUEMART_LOGIN", false));
        startActivity(intent);
        finish();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        // Up closes only this screen, with any exit transition, instead of navigating to a parent
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.facebook_sign_in));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }
}
