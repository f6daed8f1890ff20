/*
 * Loads the searchable profile fields from the server and adds one input row per field to
 * lnrSearchFields. On Search, each filled row becomes a criterion map, and the set of maps goes to
 * the results screen. The child rows of lnrSearchFields and the fields list share one order: the
 * i-th child was built from fields.get(i), and the search loop relies on that to pair each box
 * with its field.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.smart.caching.SmartCaching;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartCheckBox;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartSpinner;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Searches members by their profile fields: a value for each field to match (a select field
 * must equal it, others must contain it), all or any of them, and only members with a picture
 * if asked. The results screen gets IN_OPERATOR, IN_AVATARONLY and IN_SELECTEDARRAY.
 */
public class JomAdvanceSearchActivity extends JomMasterActivity {

    private LinearLayout lnrSearchFields;
    private SmartSpinner spnOperator;
    private SmartCheckBox chkAvatarOnly;
    private SmartButton btnSearch;
    private SmartCaching smartCaching;
    /**
     * Replaced as a whole by the response; its order matches the rows added to lnrSearchFields.
     */
    private ArrayList<ContentValues> fields = new ArrayList<>();

    @Override
    public int getLayoutID() {
        return R.layout.jom_advance_search;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        smartCaching = new SmartCaching(this);
        lnrSearchFields = (LinearLayout) findViewById(R.id.lnrSearchFields);
        spnOperator = (SmartSpinner) findViewById(R.id.spnOperator);
        chkAvatarOnly = (SmartCheckBox) findViewById(R.id.chkAvatarOnly);
        btnSearch = (SmartButton) findViewById(R.id.btnSearch);
        // Position 0 is "all" and position 1 is "any"; the search click turns them into "and" and
        // "or".
        ArrayAdapter<String> operators = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.advanced_search_operator_all), getString(R.string.advanced_search_operator_any)});
        operators.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnOperator.setAdapter(operators);
    }

    @Override
    public void prepareViews() {
        getSearchFields();
    }

    @Override
    public void setActionListeners() {
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A HashSet of HashMaps, so two criteria with equal contents collapse into one;
                // both classes are Serializable, which lets putExtra carry the set.
                HashSet<HashMap<String, String>> selected = new HashSet<>();
                // Pairs each child row with fields by the same index; before the response arrives
                // there are no rows, and the set stays empty.
                for (int i = 0; i < lnrSearchFields.getChildCount(); i++) {
                    ContentValues field = fields.get(i);
                    // The value is trimmed, so a box that is blank or holds only spaces adds no
                    // criterion.
                    String value = ((SmartEditText) lnrSearchFields.getChildAt(i).findViewById(R.id.edtInputBox)).getText().toString().trim();
                    if (value.length() > 0) {
                        HashMap<String, String> criterion = new HashMap<>();
                        criterion.put("fieldid", field.getAsString("id"));
                        criterion.put("field", field.getAsString("caption"));
                        // A field of type "select" must match exactly ("equal"); every other type
                        // matches on "contain".
                        criterion.put("condition", "select".equals(field.getAsString("type")) ? "equal" : "contain");
                        criterion.put("fieldType", field.getAsString("type"));
                        criterion.put("value", value);
                        selected.add(criterion);
                    }
                }
                Intent intent = new Intent(JomAdvanceSearchActivity.this, JomAdvanceSearchResultActivity.class);
                // The spinner's first entry sends "and" and any other sends "or".
                intent.putExtra("IN_OPERATOR", spnOperator.getSelectedItemPosition() == 0 ? "and" : "or");
                intent.putExtra("IN_AVATARONLY", chkAvatarOnly.isChecked() ? "1" : "0");
                intent.putExtra("IN_SELECTEDARRAY", selected);
                // The results screen opens even when no box is filled and the set is empty.
                startActivity(intent);
            }
        });
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        super.manageAppBar(actionBar, toolbar, drawerToggle);
        toolbar.setTitle(getString(R.string.fab_advanced_search));
    }

    /**
     * The profile fields come with the profile types; each gets a row to write its value in.
     */
    private void getSearchFields() {
        // The loading dialog is hidden in both the response path and the error path.
        SmartUtils.showLoadingDialog(this);
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParams = new HashMap<>();
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "getSearchFields");
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("extName", "jomsocial");
            requestJson.put("extView", "user");
            requestJson.put("extTask", "profileTypes");
            requestJson.put("taskData", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestJson);
        requestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                SmartUtils.hideLoadingDialog();
                if (responseCode == 200) {
                    try {
                        // Parsed into the searchFields table, and the rows are read back from the
                        // returned map under that same name.
                        fields = smartCaching.parseResponse(response.getJSONArray("fields"), "searchFields", new String[]{"options", "privacy"}).get("searchFields");
                        LayoutInflater inflater = LayoutInflater.from(JomAdvanceSearchActivity.this);
                        for (ContentValues field : fields) {
                            // Inflated against the container for its layout parameters but not
                            // attached, then added in field order, which the search loop depends
                            // on.
                            View row = inflater.inflate(R.layout.inputbox_field_view, lnrSearchFields, false);
                            ((SmartTextView) row.findViewById(R.id.txtInputBox)).setText(field.getAsString("caption"));
                            // The privacy icon of the shared input row layout is hidden on search
                            // rows.
                            row.findViewById(R.id.imgPrivacy).setVisibility(View.GONE);
                            lnrSearchFields.addView(row);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                // On an error no rows are added, so a search sends an empty set.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestParams, null, "", true);
    }
}
