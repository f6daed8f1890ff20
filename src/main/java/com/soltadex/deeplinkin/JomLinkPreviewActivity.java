/*
 * Screen with a link-aware text field. After each edit it counts the dots in the text and shows a
 * toast saying whether the text looks like a link, using two or more dots as the rule. getPreview
 * builds a JSON request that asks the server's crawl_url task to fetch a preview of a given
 * address. It sends the request through the shared SmartWebManager queue, and its listener only
 * closes the loading dialog on error.
 */
package com.soltadex.deeplinkin;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.widget.Toast;

import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JomLinkPreviewActivity extends JomMasterActivity {
    SmartEditText etPreview;
    @Override
    public int getLayoutID() {
        return R.layout.jom_link_preview_activity;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        etPreview=(SmartEditText)findViewById(R.id.etPreview);
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        // LinkMovementMethod makes spans in the text clickable and lets the cursor move through
        // them.
        etPreview.setMovementMethod(LinkMovementMethod.getInstance());
        etPreview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int fromIndex=0;
                int dots=0;
                // Each pass finds and counts the next dot. Moving one past it before the next
                // search keeps the same dot from being found again.
                for (fromIndex=etPreview.getText().toString().indexOf("."); fromIndex>=0;fromIndex=etPreview.getText().toString().indexOf(".", fromIndex)){
                    // Logs each dot's position to standard output.
                    System.out.println(fromIndex);
                    fromIndex++;
                    dots++;
                }
                if(dots>=2){
                    Toast.makeText(JomLinkPreviewActivity.this,"A Link ",Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(JomLinkPreviewActivity.this,"Not a Link ",Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle mActionBarDrawerToggle) {

    }

    public void getPreview(String url) {
        // SmartWebManager reads every setting of the request from this map, keyed by its enum:
        // context, response type, tag, endpoint, body and listener.
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS,Object> hParams=new HashMap<>(); //Parameters
        hParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        hParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);   // request type
        hParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getGroupEvents");
        // Every call goes to the application's domain. The server task is chosen by the extName,
        // extView and extTask fields in the body, not by the URL.
        hParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME); // web address


        JSONObject jRequestParam = new JSONObject(); //JSON Request call


        try
        {
            jRequestParam.put("extName","jomsocial");
            jRequestParam.put("extView","wall");
            jRequestParam.put("extTask", "crawl_url");
            JSONObject taskData = new JSONObject();
            // The inner catch takes any Throwable, so a failure here still attaches taskData to
            // the request with whatever fields were set.
            try
            {
                taskData.put("url",url);
                // The flag is sent as the string "0", not as a number.
                taskData.put("is_forvideo", "0");
            }
            catch(Throwable t)
            {

            }

            jRequestParam.put("taskData",taskData);
        }


        catch (JSONException e) {
            e.printStackTrace();
        }

          //Request call
        hParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, jRequestParam);
        hParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(JSONObject jObject, boolean isFromCache, int responseCode) {

            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        // The manager comes from the application context, while this activity is passed separately
        // as the CONTEXT parameter.
        SmartWebManager wm = SmartWebManager.getInstance(this.getApplicationContext());
        wm.addToRequestQueueMultipart(hParams, null, "", true); //add request to requestQueue
    }
}
