/*
 * Builds an editable event form from a field list fetched from the web service, then checks the
 * entered values and posts them back. On start, initComponents reads the event and group IDs.
 * prepareViews then starts getEventForm, whose response is parsed into ContentValues rows in
 * fields. createEventForm inflates one row per field into lnr_form and tags each row view with its
 * ContentValues, so submitNewEvent can later walk the same rows in order, read the widgets and
 * send name/value pairs. Permission strings, specialViews and editMapAddress carry state between
 * rows built earlier and later, and between a map tap and its activity result.
 */
package com.soltadex.deeplinkin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerMapAddress;
import com.smart.customviews.CustomClickListener;
import com.smart.customviews.SmartCheckBox;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartSpinner;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertNeutral;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.smart.webservice.SmartWebManager.OnResponseReceivedListener;
import com.smart.webservice.SmartWebManager.REQUEST_METHOD_PARAMS;
import com.smart.webservice.SmartWebManager.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row's view tag holds the same ContentValues object that was read from fields, so values
 * written during submit stay on the tags and are seen again on a later submit attempt.
 */
@SuppressWarnings("unused")
public class JomEditEventActivity extends JomMasterActivity {

    /*---------------Variables---------------*/

    private String IN_GROUP_ID,IN_EVENT_ID;
    /**
     * Holds the form rows in server order. Submit skips children with no tag, and every row that
     * createEventForm adds is tagged.
     */
    private LinearLayout lnr_form;
    /**
     * Replaced with the parsed "eventFormTable" rows when the form response arrives.
     * createEventForm reads it by index and may consume two entries for one repeat row.
     */
    private ArrayList<ContentValues> fields = new ArrayList<ContentValues>();
    /**
     * Points at the map edit box whose map icon was tapped last, so onActivityResult knows which
     * box receives the picked address.
     */
    private SmartEditText editMapAddress;
    /**
     * Created in initComponents, before the form request is queued, because the response listener
     * uses it to parse the field array.
     */
    private SmartCaching smartCaching;
    /**
     * Set to "1" or "0" from the video admin checkbox while the form is built. While it is still
     * empty, neither the show branch nor the hide branch for the dependent rows applies.
     */
    private String videoMemberPermission = "";
    /**
     * Same as videoMemberPermission, but taken from the photo admin checkbox and read by the photo
     * member checkbox and the recent-photos row.
     */
    private String photoMemberPermission = "";
    /**
     * Set from the "permission" checkbox value and read when the "unlisted" checkbox row is built.
     */
    private String unListedPermission;

    /*--------------------Form field keys--------------------*/

    private final String TYPE = "type";
    private final String TEXT = "text";
    private final String NUMBER = "number";
    private final String MAP = "map";
    private final String TEXTAREA = "textarea";
    private final String SELECT = "select";
    private final String MULTIPLESELECT = "multipleselect";
    private final String VALUE = "value";
    private final String OPTIONS = "options";
    private final String CAPTION = "caption";
    private final String REQUIRED = "required";
    private final String STARTDATE = "startdate";
    private final String ALLDAY = "allday";
    private final String REPEAT = "repeat";
    private final String REPEATEND = "repeatend";
    private final String PERMISSION = "permission";
    private final String UNLISTED = "unlisted";
    private final String PHOTOPERMISSION_ADMIN = "photopermission-admin";
    private final String PHOTOPERMISSION_MEMBER = "photopermission-member";
    private final String VIDEOPERMISSION_ADMIN = "videopermission-admin";
    private final String VIDEOPERMISSION_MEMBER = "videopermission-member";
    private final String EVENTPERMISSION_ADMIN = "eventpermission-admin";
    private final String EVENTPERMISSION_MEMBER = "eventpermission-member";
    private final String EVENTRECENTPHOTOS = "eventrecentphotos";
    private final String EVENTRECENTVIDEOS = "eventrecentvideos";
    /**
     * Request code used both to start the map picker and to recognise its result in
     * onActivityResult.
     */
    private final int GET_ADDRESS_FROM_MAP = 1;

    /**
     * Keeps the recent-photos and recent-videos rows by field name, so the admin checkbox
     * listeners can show or hide them later without searching lnr_form.
     */
    private HashMap<String,View> specialViews = new HashMap<String,View>();


    /*--------------------Activity overrided methods--------------------*/

    @Override
    public int getLayoutID() {
        // This layout must contain R.id.lnr_form, which initComponents looks up.
        return R.layout.jom_add_event_group;
    }

    @Override
    public void initComponents() {
        // The master class setup runs first. The intent IDs are read next, so they are ready
        // before prepareViews builds the request.
        super.initComponents();
        getIntentData();
        smartCaching = new SmartCaching(this);
        lnr_form = (LinearLayout) findViewById(R.id.lnr_form);
    }

    @Override
    public void prepareViews() {
        // Only starts the asynchronous fetch. The rows appear later, when the response listener
        // calls createEventForm.
        getEventForm();
    }

    /**
     * Left empty because every listener belongs to a dynamically built row and is attached in
     * createEventForm.
     */
    @Override
    public void setActionListeners() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK are dropped here and are not passed to the superclass
        // either.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == GET_ADDRESS_FROM_MAP)
            {
                @SuppressWarnings(value = "unchecked")
                HashMap<String,String> address =	(HashMap<String, String>) data.getSerializableExtra("MAP_ADDRESSS_DATA");
                editMapAddress.setText(address.get("address"));
            }else{
                // Only results with RESULT_OK and a code other than the map code reach the
                // superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {

        // Handles only the fine-location request. Other request codes are ignored and not
        // forwarded.
        if (requestCode == FINE_PERMISSION_CODE)
        {
            // When the first permission is granted, the picker opens exactly as it does from the
            // map icon. editMapAddress was already set by that tap, so the result still finds its
            // target. A denial only logs.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Intent in = new Intent(JomEditEventActivity.this, IjoomerMapAddress.class);
                startActivityForResult(in, GET_ADDRESS_FROM_MAP);
            }
            Log.v("@@@TTT", "onRequest PErmission Ressult MASter Activity ");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the submit action, which onOptionsItemSelected maps to submitNewEvent.
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_submit) {
            // Hides the keyboard before validation, so error popups set on the edit boxes are not
            // hidden behind it.
            SmartUtils.hideSoftKeyboard(this);
            submitNewEvent();
            return true;
        }
        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle mDrawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        // The navigation icon is a close icon, and its listener finishes the activity without
        // setting a result.
        toolbar.setNavigationIcon(R.drawable.ic_window_close_white_24dp);
        toolbar.setTitle(getString(R.string.editing_event));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }

    /*--------------------Class's private methods--------------------*/

    private void getIntentData(){
        // A missing extra becomes "0". Both request builders treat "0" as absent and leave the
        // uniqueID or groupID key out of taskData.
        IN_GROUP_ID = getIntent().getStringExtra("IN_GROUP_ID") == null ? "0" : getIntent().getStringExtra("IN_GROUP_ID");
        IN_EVENT_ID = getIntent().getStringExtra("IN_EVENT_ID") == null ? "0" : getIntent().getStringExtra("IN_EVENT_ID");
    }

    /**
     * Sends the addEvent task with fields "1" and, on HTTP 200, turns the returned "fields" array
     * into the form. The loading dialog is hidden on success, on a non-200 code and on an error
     * callback.
     */
    private void getEventForm()
    {
        SmartUtils.showLoadingDialog(JomEditEventActivity.this);
        // Passed to the parser with the table name. The options entry is later read back as JSON
        // text and parsed with JSONArray in createEventForm and submitNewEvent.
        final String[] unNormalizedFields = {"options","privacy"};

        HashMap<REQUEST_METHOD_PARAMS,Object> params = new HashMap<REQUEST_METHOD_PARAMS, Object>();
        params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomEditEventActivity.this);
        params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
        params.put(REQUEST_METHOD_PARAMS.TAG, "getEventForm");
        // Every request goes to the application domain, and the body's extName, extView and
        // extTask keys select the server task.
        params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


        JSONObject req = new JSONObject();
        JSONObject taskData;

        try
        {
            req.put("extName", "jomsocial");
            req.put("extView", "event");
            // Fetching and submitting both use the addEvent task. Only the "fields" flag differs:
            // "1" here and "0" in submitNewEvent.
            req.put("extTask", "addEvent");

            taskData = new JSONObject();

            try
            {
                // uniqueID is sent only for a real event ID, which selects an existing event's
                // stored values. groupID is added only when one was passed in.
                if(!IN_EVENT_ID.equals("0"))
                {
                    taskData.put("uniqueID", IN_EVENT_ID);
                }
                if(!IN_GROUP_ID.equals("0")){
                    taskData.put("groupID", IN_GROUP_ID);
                }
                taskData.put("fields", "1");
            }catch (Throwable t){}

            req.put("taskData", taskData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        params.put(REQUEST_METHOD_PARAMS.PARAMS, req);

        params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,new OnResponseReceivedListener() {

            @Override
            public void onResponseReceived(JSONObject jsonResponse, boolean isCache, int responseCode)
            {
                // A non-200 code leaves the form empty and shows nothing to the user.
                if(responseCode==200)
                {
                    try
                    {
                        JSONArray fieldList = jsonResponse.getJSONArray("fields");

                        // The parser returns tables by name, and this form uses only the one named
                        // "eventFormTable".
                        HashMap<String, ArrayList<ContentValues>> dataTables =
                                smartCaching.parseResponse(fieldList,"eventFormTable",unNormalizedFields);

                        fields = dataTables.get("eventFormTable");

                        // Builds the rows only after fields holds the parsed data. A parse
                        // exception is printed and leaves the form unbuilt.
                        createEventForm();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                SmartUtils.hideLoadingDialog();
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        // The last argument is false here and true for the submit request.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params,null,"",false);
    }

    /**
     * Walks the form rows in order, reads each widget into its field's VALUE, sets error text on
     * invalid rows and gathers valid fields into dataList. The loop never stops early, so every
     * invalid row shows its error. Only when allFieldsSet is still true does it send the addEvent
     * task with fields "0".
     */
    private void submitNewEvent()
    {
       ArrayList<ContentValues> dataList = new ArrayList<ContentValues>();

        // Cleared by any failed check. It blocks the request but not the rest of the loop.
        boolean allFieldsSet = true;

        for(int i=0;i<lnr_form.getChildCount();i++)
        {
            View child = lnr_form.getChildAt(i);

            // Rows without a tag are skipped by the null check below.
            ContentValues field = (ContentValues) child.getTag();

            // Stays null for select and checkbox rows. Those types are handled before the generic
            // branch that reads edtInput.
            SmartEditText edtInput = null;

            if(field!=null)
            {
                // Number rows are checked here and then fall through to the generic branch below,
                // which repeats the required check or stores the trimmed text.
                if(field.getAsString(TYPE).equalsIgnoreCase(NUMBER))
                {
                    edtInput = (SmartEditText) child.findViewById(R.id.edtInputBox);

                    // find() succeeds if any digit appears anywhere in the text. "12" and "1a"
                    // pass, and "ab" gets the numeric error. A field that passes leaves an
                    // earlier field's error standing.
                    Pattern pattern = Pattern.compile("[0-9]");
                    Matcher digitMatcher = pattern.matcher(edtInput.getText().toString());

                    if((edtInput.getText().toString().trim()!=null) && (edtInput.getText().toString().trim().length()>0)){
                        if(!digitMatcher.find()){

                            edtInput.setError(getString(R.string.validation_numeric_value_required));
                            allFieldsSet = false;
                        }
                    }else if((edtInput.getText().toString().trim()==null) || (edtInput.getText().toString().trim().length()<=0)){
                        edtInput.setError(getString(R.string.validation_value_required));
                        allFieldsSet = false;
                    }
                    // Every number row requests focus in turn, so the last number row in the form
                    // ends up focused.
                    edtInput.requestFocus();

                }else if(field.getAsString(TYPE).equalsIgnoreCase(TEXT))
                {
                    edtInput = (SmartEditText) child.findViewById(R.id.edtInputBox);

                    // The required check here trims the text. The generic branch does not trim, so
                    // "   " gets an error here, is stored as "" there, and the request stays
                    // blocked by the flag.
                    if(field.getAsString(REQUIRED).equalsIgnoreCase("1"))
                    {
                        if(edtInput.getText().toString().trim().length()<=0){
                            edtInput.setError(getString(R.string.validation_value_required));
                            allFieldsSet = false;
                        }
                    }
                }else if(field.getAsString(TYPE).equalsIgnoreCase(TEXTAREA))
                {

                    // The textarea, map, datetime and multiple-select branches only find the edit
                    // box. Their required check and value collection happen in the generic branch.
                    edtInput = (SmartEditText) child.findViewById(R.id.edtInputArea);

                }else if(field.getAsString(TYPE).equalsIgnoreCase(MAP)){
                    edtInput = (SmartEditText) child.findViewById(R.id.edtInputBoxMap);

                }else if(field.getAsString(TYPE).equalsIgnoreCase("datetime")){
                    // Datetime and multiple-select rows share the same inflated layout, so both
                    // read R.id.edtInputBoxClickable.
                    edtInput = (SmartEditText) child.findViewById(R.id.edtInputBoxClickable);

                }else if(field.getAsString(TYPE).equalsIgnoreCase(MULTIPLESELECT)){
                    edtInput = (SmartEditText) child.findViewById(R.id.edtInputBoxClickable);
                }

                // Checkbox fields are always collected as "1" or "0" and have no required check.
                if(field.getAsString(TYPE).equalsIgnoreCase("checkbox"))
                {
                    SmartCheckBox checkBox = (SmartCheckBox) child.findViewById(R.id.checkboxValue);

                    field.put(VALUE, checkBox.isChecked()?"1":"0");

                    if(field.getAsString("name").trim().equalsIgnoreCase(ALLDAY))
                    {
                        // Checking all-day trims startdate and enddate values already in dataList,
                        // so only date rows placed above this checkbox are affected. A value of
                        // "<date> <time>" becomes "<date>".
                        if(checkBox.isChecked()){
                            int count = 0;
                            for(int j=0;j<dataList.size();j++){
                                ContentValues collectedField = dataList.get(j);
                                if(collectedField.getAsString("name").trim().equalsIgnoreCase(STARTDATE) || (collectedField.getAsString("name").trim().equalsIgnoreCase("enddate"))){
                                    // The ContentValues in dataList are the row tags themselves,
                                    // so this trimmed value is also what the row tag holds
                                    // afterwards.
                                    collectedField.put(VALUE, collectedField.getAsString(VALUE).substring(0, collectedField.getAsString(VALUE).indexOf(" ")));
                                    count = count + 1;
                                    // Stops after two matches, which are at most the start date
                                    // and the end date.
                                    if(count>=2)break;
                                }
                            }
                        }
                    }

                    dataList.add(field);

                }else if(field.getAsString(TYPE).equalsIgnoreCase(SELECT))
                {
                    // A plain dropdown. The spinner position indexes directly into the options
                    // JSON array, and that option's "value" is sent rather than its label.
                    if(!field.getAsString("name").equalsIgnoreCase(REPEAT))
                    {
                        SmartSpinner spinnerValue = (SmartSpinner) child.findViewById(R.id.spnDropDownBox);

                        JSONObject options;
                        try
                        {
                            options = (JSONObject) new JSONArray(field.getAsString(OPTIONS)).get(spinnerValue.getSelectedItemPosition());

                            field.put(VALUE, options.getString(VALUE));

                        }
                        catch (Throwable e){
                            // If the options text cannot be read, the error is printed and the
                            // field is still added with the VALUE it already held.
                            e.printStackTrace();
                        }
                        dataList.add(field);
                    }else
                    {
                        SmartEditText edtInputValue;

                        // The repeat row has its own spinner and end-date box, built in
                        // createEventForm from the repeat field and the field after it.
                        Spinner spinnerValue = (Spinner) child.findViewById(R.id.spnRepeatDropDownBox);
                        edtInputValue = (SmartEditText) child.findViewById(R.id.edtRepeatValue);

                        JSONObject options;
                        try
                        {
                            options = (JSONObject) new JSONArray(field.getAsString(OPTIONS)).get(spinnerValue.getSelectedItemPosition());
                            field.put(VALUE, options.getString(VALUE));
                            // The repeat choice is always sent, including the empty first option.
                            dataList.add(field);

                            //first item of repeat event's combobox is empty so that we check that any value has been selected or not.
                            if(field.getAsString(VALUE).trim().length()>0)
                            {
                                // The end date is sent as a separate "repeatend" entry built from
                                // the row's edit box, not from the fields entry that
                                // createEventForm skipped.
                                ContentValues field1 = new ContentValues();

                                field1.put("name", REPEATEND);
                                if(edtInputValue.getText().toString().trim().length() > 0){
                                    field1.put(VALUE, edtInputValue.getText().toString().trim());
                                    dataList.add(field1);
                                }else{
                                    // A repeat with no end date blocks the request without setting
                                    // any error text on the box.
                                    allFieldsSet = false;
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }else if(edtInput!=null && TextUtils.isEmpty(edtInput.getText().toString()) && field.getAsString(REQUIRED).equals("1"))
                {
                    edtInput.setError(getString(R.string.validation_value_required));
                    allFieldsSet = false;
                }else
                {
                    // A valid row's trimmed text is written into its tag and collected for
                    // sending.
                    field.put(VALUE, edtInput.getText().toString().trim());

                    dataList.add(field);
                }
            }
        }

        // The request is sent only when every row passed. Otherwise the error texts already set
        // are the only feedback.
        if(allFieldsSet){

            SmartUtils.showLoadingDialog(this);

            HashMap<REQUEST_METHOD_PARAMS,Object> params = new HashMap<REQUEST_METHOD_PARAMS, Object>();
            params.put(REQUEST_METHOD_PARAMS.CONTEXT, JomEditEventActivity.this);
            params.put(REQUEST_METHOD_PARAMS.REQUEST_TYPES, REQUEST_TYPE.JSON_OBJECT);
            params.put(REQUEST_METHOD_PARAMS.TAG, "submitNewEvent");
            params.put(REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);


            JSONObject req = new JSONObject();
            JSONObject taskData;

            try
            {
                req.put("extName", "jomsocial");
                req.put("extView", "event");
                req.put("extTask", "addEvent");

                taskData = new JSONObject();

                try
                {
                    if(!IN_EVENT_ID.equals("0"))
                    {
                        // Same ID rules as getEventForm, so an edit submit targets the event that
                        // was loaded.
                        taskData.put("uniqueID", IN_EVENT_ID);
                    }
                    if(!IN_GROUP_ID.equals("0")){
                        taskData.put("groupID", IN_GROUP_ID);
                    }
                    // "0" marks this request as a submission, unlike the form fetch.
                    taskData.put("fields", "0");

                    for (ContentValues item : dataList)
                    {
                        // Each collected field becomes a top-level taskData key. A later entry
                        // with the same name replaces an earlier one, since JSONObject.put
                        // overwrites.
                        taskData.put(item.getAsString("name"), item.getAsString(VALUE));
                    }

                }catch (Throwable t){}

                req.put("taskData", taskData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            params.put(REQUEST_METHOD_PARAMS.PARAMS, req);

            params.put(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,new OnResponseReceivedListener()
            {

                @Override
                public void onResponseReceived(JSONObject jsonResponse, boolean isCache, int responseCode)
                {
                    // The dialog is hidden first, so it closes for every response code.
                    SmartUtils.hideLoadingDialog();

                    if(responseCode==200)
                    {
                        try
                        {
                            String message ="";

                            // Prefers the server's message and falls back to the local update
                            // text.
                            if(jsonResponse.has("message"))
                            {
                                message = jsonResponse.getString("message");
                            }else{
                                message = getString(R.string.event_update_message);
                            }

                            AlertNeutral alertNeutral = new AlertNeutral()
                            {
                                @Override
                                public void NeutralMathod(DialogInterface dialog,int which)
                                {
                                    // Only confirming the dialog sets RESULT_OK and the reload
                                    // flag before closing, so the caller can refresh.
                                    setResult(RESULT_OK);
                                    SmartUtils.setIsReloadRequired(true);
                                    supportFinishAfterTransition();
                                }
                            };

                            SmartUtils.getOKDialog(JomEditEventActivity.this,getString(R.string.app_name), message, getString(R.string.jom_okay_dialog_caption),false,alertNeutral);
                        }
                        catch (JSONException e)
                        {
                            // If the message cannot be read, the activity closes without setting a
                            // result.
                            supportFinishAfterTransition();
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onResponseError() {
                    SmartUtils.hideLoadingDialog();
                }
            });

            // The last argument is true for the submission, unlike the fetch.
            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(params,null,"",true);
        }
    }

    /**
     * Turns each fields entry into an inflated row, in server order. Required captions get " *",
     * values are prefilled, and each view is tagged with its ContentValues before being added.
     * Order matters: admin checkboxes record permission strings that rows built after them read,
     * and a repeat field uses up the entry that follows it.
     */
    private void createEventForm()
    {
        LayoutInflater inflater = LayoutInflater.from(this);

        // An index loop is used because the repeat branch advances j to consume the following
        // field.
        for(int j=0;j<fields.size();j++)
        {
            final ContentValues field = fields.get(j);

            final SmartEditText edtInputValue;

            if(field.getAsString(TYPE).equalsIgnoreCase(NUMBER))
            {
                View text_form_view = inflater.inflate(R.layout.inputbox_field_view, null);

                SmartTextView txtInput = (SmartTextView) text_form_view.findViewById(R.id.txtInputBox);

                // Sets the input type on the caption view. The edit box gets its numeric raw input
                // type separately below.
                txtInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

                if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                    txtInput.setText(field.getAsString(CAPTION) + " *");
                } else {
                    txtInput.setText(field.getAsString(CAPTION));
                }
                edtInputValue = (SmartEditText) text_form_view.findViewById(R.id.edtInputBox);
                edtInputValue.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                if (field.getAsString(VALUE).trim().length() > 0) {
                    edtInputValue.setText(field.getAsString(VALUE));
                } else {
                    edtInputValue.setText(field.getAsString(VALUE));
                }

                text_form_view.setTag(field);
                lnr_form.addView(text_form_view);

            }else if(field.getAsString(TYPE).equalsIgnoreCase(TEXT))
            {
                View text_form_view = inflater.inflate(R.layout.inputbox_field_view, null);

                SmartTextView txtInput = (SmartTextView) text_form_view.findViewById(R.id.txtInputBox);

                if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                    txtInput.setText(field.getAsString(CAPTION) + " *");
                } else {
                    txtInput.setText(field.getAsString(CAPTION));
                }
                edtInputValue = (SmartEditText) text_form_view.findViewById(R.id.edtInputBox);

                if (field.getAsString(VALUE).trim().length() > 0) {
                    edtInputValue.setText(field.getAsString(VALUE));
                } else {
                    edtInputValue.setText(field.getAsString(VALUE));
                }

                // Captions are matched against localized strings. Phone or year captions get a
                // numeric keyboard, and website or email captions get the email variant.
                if ( field.getAsString(CAPTION).contains(getString(R.string.phone)) || field.getAsString(CAPTION).contains(getString(R.string.year))) {
                    edtInputValue.setInputType(InputType.TYPE_CLASS_NUMBER);

                } else if (field.getAsString(CAPTION).contains(getString(R.string.website)) ||  field.getAsString(CAPTION).contains(getString(R.string.email))) {
                    edtInputValue.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }


                try
                {
                    // The optional "data" JSON can turn on numeric-decimal input. A missing or
                    // unparsable entry only prints an error and keeps the type chosen above.
                    JSONObject data = new JSONObject(field.getAsString("data"));

                    if(data.getString("is_numeric").equalsIgnoreCase("1"))
                    {
                        edtInputValue.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                text_form_view.setTag(field);
                lnr_form.addView(text_form_view);

            }else if(field.getAsString(TYPE).equalsIgnoreCase(TEXTAREA))
            {
                View text_area_form_view = inflater.inflate(R.layout.inputarea_field_view, null);

                SmartTextView txtInputArea = (SmartTextView) text_area_form_view.findViewById(R.id.txtInputArea);

                if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                    txtInputArea.setText(field.getAsString(CAPTION) + " *");
                } else {
                    txtInputArea.setText(field.getAsString(CAPTION));
                }

                edtInputValue = (SmartEditText) text_area_form_view.findViewById(R.id.edtInputArea);

                if (field.getAsString(VALUE).trim().length() > 0) {
                    // Stored values may contain HTML, so only the rendered text is shown, and
                    // submit sends that text trimmed. An empty value leaves the box empty.
                    edtInputValue.setText(Html.fromHtml(field.getAsString(VALUE)));
                }

                text_area_form_view.setTag(field);
                lnr_form.addView(text_area_form_view);

            }else if(field.getAsString(TYPE).equalsIgnoreCase(SELECT))
            {
                final SmartSpinner spinnerValue;

                if (field.getAsString("name").trim().equalsIgnoreCase(REPEAT))
                {
                    // A repeat row combines the recurrence dropdown with a hidden end-date box.
                    View spinner_repeat = inflater.inflate(R.layout.repeat_field_view, null);

                    if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTPHOTOS)){
                        specialViews.put(EVENTRECENTPHOTOS, spinner_repeat);
                    }else if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTVIDEOS)){
                        specialViews.put(EVENTRECENTVIDEOS, spinner_repeat);
                    }


                    SmartTextView txtInput = (SmartTextView) spinner_repeat.findViewById(R.id.txtRepeatDropDownBox);

                    if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInput.setText(field.getAsString(CAPTION) + " *");
                    } else {
                        txtInput.setText(field.getAsString(CAPTION));
                    }

                    final SmartSpinner spinnerValue1;
                    final SmartEditText edtInputValue1;


                    spinnerValue1 = (SmartSpinner) spinner_repeat.findViewById(R.id.spnRepeatDropDownBox);
                    edtInputValue1 = (SmartEditText) spinner_repeat.findViewById(R.id.edtRepeatValue);


                    // The adapter is built from the same field, and its default position sets the
                    // initial recurrence choice.
                    SmartUtils.MyCustomAdapter myAdapter = SmartUtils.getSpinnerAdapter(this, field);

                    spinnerValue1.setAdapter(myAdapter);
                    spinnerValue1.setSelection(myAdapter.getDefaultPosition());

                    // The end box starts hidden and is shown by the spinner listener once a
                    // non-first option is chosen.
                    edtInputValue1.setVisibility(View.GONE);
                    // the field after repeat holds its end date and is shown here, so it is skipped
                    j++;
                    // The entry after repeat must exist. Its stored value prefills the end box,
                    // and it never gets a row of its own.
                    if (fields.get(j).getAsString(VALUE).trim().length() > 0) {
                        edtInputValue1.setText(fields.get(j).getAsString(VALUE).trim());
                    } else {
                        edtInputValue1.setText("");
                    }
                    edtInputValue1.setHint(getString(R.string.ends));

                    edtInputValue1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Picks the repeat end date. The chosen date is then compared with the
                            // enddate row, whose first word is its date and second word its time.
                            SmartUtils.getDateDialog(JomEditEventActivity.this, ((SmartEditText) v).getText().toString(), false, new CustomClickListener() {

                                @Override
                                public void onClick(String value) {
                                    ((SmartEditText) v).setText(value);
                                    ((SmartEditText) v).setError(null);
                                    for (int i = 0; i < lnr_form.getChildCount(); i++) {

                                        View child = lnr_form.getChildAt(i);

                                        ContentValues field1 = new ContentValues();
                                        field1.putAll((ContentValues) child.getTag());

                                        if (field1.getAsString(TYPE).equalsIgnoreCase("datetime") && field1.getAsString("name").equalsIgnoreCase("enddate")) {

                                            SmartEditText edtInputBoxClickable = (SmartEditText) child.findViewById(R.id.edtInputBoxClickable);
                                            String fieldText = edtInputBoxClickable.getText().toString().trim().split(" ")[0];

                                            // If the repeat end is earlier than the event's end
                                            // date, the end date's date part is replaced and its
                                            // time is kept. For example, end "D2 T" with a picked
                                            // D1 earlier than D2 becomes "D1 T".
                                            if (SmartUtils.getDateFromString(value, getString(R.string.date_format)).compareTo(SmartUtils.getDateFromString(fieldText, getString(R.string.date_format))) < 0) {
                                                edtInputBoxClickable.setText(value + " " + edtInputBoxClickable.getText().toString().trim().split(" ")[1]);
                                                // Only the first enddate row is adjusted.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }, getString(R.string.date_format));
                        }
                    });

                    spinnerValue1.setOnItemSelectedListener(new OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // Position 0 is the empty "no repeat" option, so the end box is shown
                            // for every other choice.
                            if (pos != 0) {
                                edtInputValue1.setVisibility(View.VISIBLE);
                            } else {
                                edtInputValue1.setVisibility(View.GONE);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    spinner_repeat.setTag(field);
                    lnr_form.addView(spinner_repeat);

                } else {
                    View spinner_repeat = inflater.inflate(R.layout.spinner_field_view, null);


                    if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTPHOTOS)){
                        specialViews.put(EVENTRECENTPHOTOS, spinner_repeat);
                    }else if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTVIDEOS)){
                        specialViews.put(EVENTRECENTVIDEOS, spinner_repeat);
                    }


                    SmartTextView txtInput = (SmartTextView) spinner_repeat.findViewById(R.id.txtDropDownBox);
                    if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInput.setText(field.getAsString(CAPTION) + " *");
                    } else {
                        txtInput.setText(field.getAsString(CAPTION));
                    }
                    spinnerValue = (SmartSpinner) spinner_repeat.findViewById(R.id.spnDropDownBox);


                    SmartUtils.MyCustomAdapter myAdapter = SmartUtils.getSpinnerAdapter(this, field);

                    spinnerValue.setAdapter(myAdapter);
                    // Starts on the adapter's default. The country lookup below may override it.
                    spinnerValue.setSelection(myAdapter.getDefaultPosition());


                    // The admin value is recorded here only if the admin checkbox row came first;
                    // otherwise it is empty and the row keeps its visibility.
                    if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTPHOTOS) && photoMemberPermission.trim().equals("1")){
                        // Recent-photos and recent-videos rows follow the admin permission
                        // recorded earlier. With an empty permission they keep their inflated
                        // visibility.
                        spinner_repeat.setVisibility(View.VISIBLE);
                    }else if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTPHOTOS) && photoMemberPermission.trim().equals("0")){
                        spinner_repeat.setVisibility(View.GONE);
                    }

                    if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTVIDEOS) && videoMemberPermission.trim().equals("1")){
                        spinner_repeat.setVisibility(View.VISIBLE);
                    }else if(field.getAsString("name").equalsIgnoreCase(EVENTRECENTVIDEOS) && videoMemberPermission.trim().equals("0")){
                        spinner_repeat.setVisibility(View.GONE);
                    }

                    // For a country dropdown, an address is looked up at coordinates 0.0, 0.0 and
                    // its country name is matched case-insensitively against the option values.
                    if (field.getAsString(CAPTION).equalsIgnoreCase(getString(R.string.country))) {

                        try
                        {
                            Address address  = SmartUtils.getAddressFromLatLong(JomEditEventActivity.this,0.0,0.0);
                            String currentCountry = address.getCountryName();

                            JSONArray options = new JSONArray(field.getAsString(OPTIONS));

                            int getKey = 0;
                            for (int i = 0, size = options.length(); i < size; i++) {

                                JSONObject option = (JSONObject) options.get(i);

                                if (option.getString(VALUE).equalsIgnoreCase(currentCountry)) {
                                    getKey = i;
                                    break;
                                }
                            }
                            // The first matching option is selected. With no match, getKey stays 0
                            // and the first option is chosen.
                            spinnerValue.setSelection(getKey);

                        }catch (Throwable t){
                            t.printStackTrace();
                            // A failed lookup, for example a null address, also selects the first
                            // option.
                            spinnerValue.setSelection(0);
                        }


                    }

                    spinner_repeat.setTag(field);
                    lnr_form.addView(spinner_repeat);

                }

            }else if(field.getAsString(TYPE).equalsIgnoreCase(MAP))
            {
                View map_form_view = inflater.inflate(R.layout.inputboxmap_field_view, null);

                SmartTextView txtInputMap = (SmartTextView) map_form_view.findViewById(R.id.txtInputBoxMap);

                if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                    txtInputMap.setText(field.getAsString(CAPTION) + " *");
                } else {
                    txtInputMap.setText(field.getAsString(CAPTION));
                }

                final SmartEditText edt_map_input = (SmartEditText) map_form_view.findViewById(R.id.edtInputBoxMap);

                ImageView img_map = (ImageView) map_form_view.findViewById(R.id.imgMap);

                // A stored value always wins. Only empty state and city fields are filled from the
                // address lookup.
                if (field.getAsString(VALUE).trim().length() > 0) {
                    edt_map_input.setText(field.getAsString(VALUE));

                } else {
                    if (field.getAsString(CAPTION).equalsIgnoreCase(getString(R.string.state))) {
                        //this code for the state value
                        try
                        {
                            Address addr = SmartUtils.getAddressFromLatLong(this,0.0,0.0);
                            // The state text is the admin area with the country name and postal
                            // code text removed. A null part is replaced by "", which leaves the
                            // string unchanged.
                            String addressName = addr.getAdminArea().replace(addr.getCountryName() == null?"":addr.getCountryName(),"").replace(addr.getPostalCode() == null?"":addr.getPostalCode(),"");

                            edt_map_input.setText(addressName);
                        }catch(Throwable ex){
                            // Any failure in the lookup leaves the box empty instead of stopping
                            // the form build.
                            edt_map_input.setText("");
                        }
                    }else if((field.getAsString(CAPTION).equalsIgnoreCase(getString(R.string.city_town))))
                    {
                        //this code for the city value
                        try
                        {
                            Address addr = SmartUtils.getAddressFromLatLong(this,0.0,0.0);

                            // City uses the address's sub-admin area, and a failure leaves the box
                            // empty.
                            edt_map_input.setText(addr.getSubAdminArea());
                        }catch(Throwable ex){
                            edt_map_input.setText("");
                        }
                    }else{
                        edt_map_input.setText(field.getAsString(VALUE));
                    }
                }

                img_map.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The target box is recorded before the picker or the permission prompt
                        // starts, because the address only arrives later in onActivityResult.
                        editMapAddress = edt_map_input;

                        if(isFineLocationPermitted())
                        {
                            Intent in = new Intent(JomEditEventActivity.this, IjoomerMapAddress.class);
                            startActivityForResult(in, GET_ADDRESS_FROM_MAP);
                        }else{
                            // Without permission, a request is made instead. A granted result
                            // opens the picker from onRequestPermissionsResult.
                            requestFineLocation();
                        }

                    }
                });

                map_form_view.setTag(field);
                lnr_form.addView(map_form_view);

            }else if(field.getAsString(TYPE).equalsIgnoreCase("datetime"))
            {
                View date_form_view = inflater.inflate(R.layout.inputboxclickable_field_view, null);

                SmartTextView txtInputClickable = (SmartTextView) date_form_view.findViewById(R.id.txtInputBoxClickable);

                if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                    txtInputClickable.setText(field.getAsString(CAPTION) + " *");
                } else {
                    txtInputClickable.setText(field.getAsString(CAPTION));
                }

                edtInputValue = (SmartEditText) date_form_view.findViewById(R.id.edtInputBoxClickable);
                // The stored text is shown as is. It is expected to be "<date> <time>", which the
                // all-day trim and the repeat checks split on a space.
                edtInputValue.setText(field.getAsString(VALUE));

                edtInputValue.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Opens a date-time picker in the event date-time format, and the picked
                        // text replaces the box and clears its error.
                        SmartUtils.getDateTimeDialog(JomEditEventActivity.this, ((SmartEditText) v).getText()
                                        .toString(),
                                new CustomClickListener() {

                                    @Override
                                    public void onClick(
                                            String value) {
                                        ((SmartEditText) v)
                                                .setText(value);
                                        ((SmartEditText) v).setError(null);
                                        // Only an end-date change is checked against the repeat
                                        // row.
                                        if (field.getAsString("name").equalsIgnoreCase(
                                                "enddate"))
                                        {
                                            for (int i = 0; i < lnr_form.getChildCount(); i++) {

                                                View child = lnr_form.getChildAt(i);

                                                ContentValues field1 = new ContentValues();
                                                field1.putAll((ContentValues) child.getTag());

                                                if (field1.getAsString(TYPE).equalsIgnoreCase("select") && field1.getAsString("name").equalsIgnoreCase(REPEAT)) {

                                                    SmartEditText edtRepeatValue = (SmartEditText) child.findViewById(R.id.edtRepeatValue);
                                                    String repeatValue = edtRepeatValue.getText().toString().trim();

                                                    String pickedValue = value.toString().trim();

                                                    // If the new end date's date part is after the
                                                    // current repeat end, the repeat end moves to that
                                                    // date. This keeps the repeat end no earlier than
                                                    // the event end, mirroring the check in the repeat
                                                    // row's picker.
                                                    if (SmartUtils.getDateFromString(pickedValue.split(" ")[0], getString(R.string.date_format)).compareTo(SmartUtils.getDateFromString(repeatValue, getString(R.string.date_format))) > 0) {
                                                        edtRepeatValue.setText(pickedValue.split(" ")[0]);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }, getString(R.string.event_date_time_format));
                    }
                });

                date_form_view.setTag(field);
                lnr_form.addView(date_form_view);

            }else if(field.getAsString(TYPE).equalsIgnoreCase(MULTIPLESELECT))
            {
                View multipleSelect_form_view = inflater.inflate(R.layout.inputboxclickable_field_view, null);

                SmartTextView txtInputClickable = (SmartTextView) multipleSelect_form_view.findViewById(R.id.txtInputBoxClickable);

                if (field.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                    txtInputClickable.setText(field.getAsString(CAPTION) + " *");
                } else {
                    txtInputClickable.setText(field.getAsString(CAPTION));
                }

                edtInputValue = (SmartEditText) multipleSelect_form_view.findViewById(R.id.edtInputBoxClickable);
                edtInputValue.setText(field.getAsString(VALUE));

                edtInputValue.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The dialog receives the caption, the options JSON text and the current
                        // text for preselection, and the returned text replaces the box content.
                        SmartUtils.getMultiSelectionDialog(JomEditEventActivity.this,
                                field.getAsString(CAPTION),
                                field.getAsString(OPTIONS),
                                ((SmartEditText) v).getText()
                                        .toString(), new CustomClickListener() {

                                    @Override
                                    public void onClick(String values) {
                                        ((SmartEditText) v).setText(values);
                                    }
                                });

                    }
                });

                multipleSelect_form_view.setTag(field);
                lnr_form.addView(multipleSelect_form_view);
            }else if(field.getAsString(TYPE).equalsIgnoreCase("checkbox"))
            {
                View checkbox_form_view = inflater.inflate(R.layout.checkbox_field_view, null);
                SmartCheckBox chkInput = (SmartCheckBox) checkbox_form_view.findViewById(R.id.checkboxValue);
                chkInput.setText(field.getAsString(CAPTION));

                // An empty value leaves the box unchecked and records no permission string.
                if (field.getAsString(VALUE).trim().length() > 0)
                {
                    chkInput.setChecked(field.getAsString(VALUE).equals("1"));
                    // Admin checkbox values are saved so that member rows built later can read
                    // them. This only works when the admin row comes before its member rows.
                    if(field.getAsString("name").equalsIgnoreCase(VIDEOPERMISSION_ADMIN))
                    {
                        if(field.getAsString(VALUE).equalsIgnoreCase("1"))
                        {
                            videoMemberPermission = "1";
                        }else if(field.getAsString(VALUE).equalsIgnoreCase("0"))
                        {
                            videoMemberPermission = "0";
                        }
                    }
                    if(field.getAsString("name").equalsIgnoreCase(PHOTOPERMISSION_ADMIN))
                    {
                        if(field.getAsString(VALUE).equalsIgnoreCase("1"))
                        {
                            photoMemberPermission = "1";
                        }else if(field.getAsString(VALUE).equalsIgnoreCase("0"))
                        {
                            photoMemberPermission = "0";
                        }
                    }
                    if(field.getAsString("name").equalsIgnoreCase(PERMISSION))
                    {
                        if(field.getAsString(VALUE).equalsIgnoreCase("1"))
                        {
                            unListedPermission = "1";
                        }else if(field.getAsString(VALUE).equalsIgnoreCase("0"))
                        {
                            unListedPermission = "0";
                        }
                    }

                }
                // Member rows are shown and enabled, or hidden and disabled, from the recorded
                // admin value. With an empty value they are left as inflated.
                if(field.getAsString("name").equalsIgnoreCase(PHOTOPERMISSION_MEMBER) && photoMemberPermission.trim().equals("1")){
                    chkInput.setVisibility(View.VISIBLE);
                    chkInput.setEnabled(true);
                }else if(field.getAsString("name").equalsIgnoreCase(PHOTOPERMISSION_MEMBER) && photoMemberPermission.trim().equals("0")){
                    chkInput.setEnabled(false);
                    chkInput.setVisibility(View.GONE);
                }
                if(field.getAsString("name").equalsIgnoreCase(VIDEOPERMISSION_MEMBER) && videoMemberPermission.trim().equals("1")){
                    chkInput.setVisibility(View.VISIBLE);
                    chkInput.setEnabled(true);
                }else if(field.getAsString("name").equalsIgnoreCase(VIDEOPERMISSION_MEMBER) && videoMemberPermission.trim().equals("0")){
                    chkInput.setEnabled(false);
                    chkInput.setVisibility(View.GONE);
                }
                if(field.getAsString("name").equalsIgnoreCase(UNLISTED) && unListedPermission.trim().equals("1")){
                    chkInput.setVisibility(View.VISIBLE);
                    chkInput.setEnabled(true);
                }else if(field.getAsString("name").equalsIgnoreCase(UNLISTED) && unListedPermission.trim().equals("0")){
                    // Unlike the photo and video member boxes, a "0" permission only disables the
                    // unlisted box and leaves it visible.
                    chkInput.setEnabled(false);
                }

                // The initial setChecked above runs before this listener is attached, so building
                // the form triggers none of these changes. Only later user toggles do.
                chkInput.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView , boolean isChecked)
                    {

                        if(field.getAsString("name").equalsIgnoreCase(PHOTOPERMISSION_ADMIN))
                        {
                            for(int j=0;j<lnr_form.getChildCount();j++){
                                View child=lnr_form.getChildAt(j);

                                // A copy of the row tag is read here, so the stored field data is
                                // not changed.
                                ContentValues temField=new ContentValues();
                                temField.putAll((ContentValues)child.getTag());

                                // This is null for rows without a checkbox, but it is only used
                                // once the row's name matches a member checkbox.
                                SmartCheckBox chkInput=(SmartCheckBox) child.findViewById(R.id.checkboxValue);

                                // Checking the photo admin box shows and enables the member box
                                // and the recent-photos row. Unchecking hides both and clears the
                                // member box.
                                if(temField.getAsString("name").equalsIgnoreCase(PHOTOPERMISSION_MEMBER) && isChecked){
                                    chkInput.setVisibility(View.VISIBLE);
                                    chkInput.setEnabled(true);
                                    specialViews.get(EVENTRECENTPHOTOS).setVisibility(View.VISIBLE);
                                    specialViews.get(EVENTRECENTPHOTOS).setEnabled(true);
                                }else if(temField.getAsString("name").equalsIgnoreCase(PHOTOPERMISSION_MEMBER)){
                                    chkInput.setVisibility(View.GONE);
                                    chkInput.setEnabled(false);
                                    chkInput.setChecked(false);
                                    specialViews.get(EVENTRECENTPHOTOS).setVisibility(View.GONE);
                                    specialViews.get(EVENTRECENTPHOTOS).setEnabled(false);
                                }
                            }
                        }else if(field.getAsString("name").equalsIgnoreCase(VIDEOPERMISSION_ADMIN))
                        {
                            for(int j=0;j<lnr_form.getChildCount();j++){
                                View child=lnr_form.getChildAt(j);

                                ContentValues temField=new ContentValues();
                                temField.putAll((ContentValues)child.getTag());

                                SmartCheckBox chkInput=(SmartCheckBox) child.findViewById(R.id.checkboxValue);

                                // Same handling as for photos, applied to the video member box and
                                // the recent-videos row.
                                if(temField.getAsString("name").equalsIgnoreCase(VIDEOPERMISSION_MEMBER) && isChecked){
                                    chkInput.setVisibility(View.VISIBLE);
                                    chkInput.setEnabled(true);
                                    specialViews.get(EVENTRECENTVIDEOS).setVisibility(View.VISIBLE);
                                    specialViews.get(EVENTRECENTVIDEOS).setEnabled(true);
                                }else if(temField.getAsString("name").equalsIgnoreCase(VIDEOPERMISSION_MEMBER)){
                                    chkInput.setVisibility(View.GONE);
                                    chkInput.setEnabled(false);
                                    chkInput.setChecked(false);
                                    specialViews.get(EVENTRECENTVIDEOS).setVisibility(View.GONE);
                                    specialViews.get(EVENTRECENTVIDEOS).setEnabled(false);
                                }
                            }
                        }else if(field.getAsString("name").equalsIgnoreCase(EVENTPERMISSION_ADMIN))
                        {
                            for(int j=0;j<lnr_form.getChildCount();j++) {
                                View child = lnr_form.getChildAt(j);

                                ContentValues temField = new ContentValues();
                                temField.putAll((ContentValues)child.getTag());

                                SmartCheckBox chkInput = (SmartCheckBox) child.findViewById(R.id.checkboxValue);

                                // The event member box is cleared in both cases and enabled only
                                // while the admin box is checked. The return ends the scan at the
                                // first member row.
                                if(temField.getAsString("name").equalsIgnoreCase(EVENTPERMISSION_MEMBER) && isChecked){
                                    chkInput.setChecked(false);
                                    chkInput.setEnabled(true);
                                    return;
                                }else if(temField.getAsString("name").equalsIgnoreCase(EVENTPERMISSION_MEMBER) && isChecked==false){
                                    chkInput.setChecked(false);
                                    chkInput.setEnabled(false);
                                    return;
                                }

                            }
                        }else if(field.getAsString("name").equalsIgnoreCase(PERMISSION))
                        {
                            for(int j=0;j<lnr_form.getChildCount();j++) {
                                View child = lnr_form.getChildAt(j);

                                ContentValues temField = new ContentValues();
                                temField.putAll((ContentValues)child.getTag());

                                SmartCheckBox chkInput = (SmartCheckBox) child.findViewById(R.id.checkboxValue);


                                // The unlisted box is handled like the event member box: it is
                                // cleared and enabled only while "permission" is checked, and the
                                // scan stops at the first match.
                                if(temField.getAsString("name").equalsIgnoreCase(UNLISTED) && isChecked){
                                    chkInput.setChecked(false);
                                    chkInput.setEnabled(true);
                                    return;
                                }else if(temField.getAsString("name").equalsIgnoreCase(UNLISTED) && isChecked==false){
                                    chkInput.setChecked(false);
                                    chkInput.setEnabled(false);
                                    return;
                                }
                            }
                        }

                    }
                });


                // The tag links this row to its field for submitNewEvent and for the row scans
                // done by the other listeners.
                checkbox_form_view.setTag(field);
                lnr_form.addView(checkbox_form_view);
            }
        }
    }
}
