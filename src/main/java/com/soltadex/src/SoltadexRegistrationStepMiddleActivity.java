/*
 * Builds a registration profile form from field definitions that the server sends, then submits
 * the account and profile values as a single registration request. prepareViews calls
 * getFieldGroups, which queues the request; its response is cached as the "registration" table,
 * the distinct group names are read back, and createForm inflates one header per group followed by
 * one row per field. Each row is tagged with its field ContentValues, and each privacy icon
 * carries the field and its current privacy code, which ShowPrivacyDialog can change. Map and
 * location pickers return through onActivityResult into editMapAddress, and location results also
 * go into hashMap. The submit menu item runs submitNewUser, which reads the rows back in form
 * order, validates them and sends one "f<id>" entry per collected field.
 */
package com.soltadex.src;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soltadex.deeplinkin.R;
import com.smart.caching.SmartCaching;
import com.smart.common.IjoomerLocationAddress;
import com.smart.common.IjoomerMapAddress;
import com.smart.customviews.CustomClickListener;
import com.smart.customviews.SmartEditText;
import com.smart.customviews.SmartSpinner;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertNeutral;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second sign up step: builds the profile field form (text, text area,
 * select, map, location, date, time and multiple select fields, each with
 * a privacy selector) and submits the registration.
 * {@link SmartCaching} use for caching data
 */
public class SoltadexRegistrationStepMiddleActivity extends SoltadexCoreMaster
{

    /**
     * Filled by createForm with group headers and field rows; submitNewUser walks its children in
     * the same order, so this layout holds both the form and the values that get submitted.
     */
    private LinearLayout lnr_form;

    /**
     * Replaced in createForm by the cached rows of each group in turn, so after the form is built
     * it holds only the last group's fields.
     */
    private ArrayList<ContentValues> fields = new ArrayList<ContentValues>();

    /**
     * Set from the cache when the field response arrives; each entry holds only "group_name", one
     * per distinct group.
     */
    private ArrayList<ContentValues> groups = new ArrayList<ContentValues>();

    /**
     * Created in initComponents; getFields and the response handler in getFieldGroups both go
     * through it.
     */
    private SmartCaching smartCaching;

    /**
     * The keys and type names below are matched with equals against the cached field rows, so they
     * are case-sensitive; the "location" type is written as a literal where it is used.
     */
    private final String TYPE = "type";

    private final String TEXT = "text";

    private final String MAP = "map";

    private final String TEXTAREA = "textarea";

    private final String DATE = "date";

    private final String TIME = "time";

    private final String SELECT = "select";

    private final String MULTIPLESELECT = "multipleselect";

    private final String VALUE = "value";

    private final String OPTIONS = "options";

    private final String CAPTION = "caption";

    /**
     * Counts as required only when the value is "1": createForm checks with equalsIgnoreCase to
     * add the star, while submitNewUser uses an exact equals on the stored object.
     */
    private final String REQUIRED = "required";

    /**
     * Request code for the map picker; its result only sets the text of editMapAddress.
     */
    private final int GET_ADDRESS_FROM_MAP = 1;

    /**
     * Request code for the location picker; its result also merges the returned data into hashMap,
     * which submitNewUser turns into a JSON value.
     */
    private final int GET_ADDRESS_FROM_LOCATION = 2;


    /**
     * Scratch object that the location listeners reassign on each click; it holds no state that is
     * carried between calls.
     */
    JSONObject jsonObject = null;

    /**
     * Last data returned by the location picker, read by its "address", "latitude" and "longitude"
     * keys; one map is shared by every location row, so the newest pick wins for all of them.
     */
    private HashMap<String,String> hashMap = new HashMap<>();

    /**
     * Permission request code that onRequestPermissionsResult matches to reopen the map picker.
     */
    private int FINE_PERMISSION_CODE =23;

    @Override
    public int getLayoutID()
    {
        // The layout must contain lnr_form, which initComponents looks up.
        return R.layout.soltadex_registration_step2;
    }

    @Override
    public void initComponents()
    {
        // smartCaching has to exist before the field response is handled, because the listener in
        // getFieldGroups caches and queries through it.
        super.initComponents();

        smartCaching = new SmartCaching(this);

        lnr_form = (LinearLayout) findViewById(R.id.lnr_form);
    }

    /**
     * Left empty because each row's listeners are attached as it is created in createForm.
     */
    @Override
    public void setActionListeners()
    {

    }

    @Override
    public void prepareViews()
    {
        // The form is built asynchronously: rows appear only after getFieldGroups gets a 200
        // response, so lnr_form stays empty until then.
        getFieldGroups();
    }



    /**
     * Reads every form row in order, picks its input view by field type, checks required and date
     * values, and collects each accepted row with its value and privacy code into profileData. A
     * failed check only clears flag, so every invalid row still shows its error, and nothing is
     * sent unless all rows pass.
     */
    private void submitNewUser()
    {
        ArrayList<ContentValues> profileData = new ArrayList<ContentValues>();

        // Read once, because no rows are added or removed while the loop runs.
        int LDJ_FormChildCount = lnr_form.getChildCount();

        // Cleared by any failed check and never set back to true, so a single bad row blocks the
        // whole request.
        boolean flag = true;

        for (int i = 0; i < LDJ_FormChildCount; i++)
        {
            View child = lnr_form.getChildAt(i);

            SmartEditText usrField = null;

            // Field rows carry the ContentValues that createForm set on them; a child without a
            // tag fails the null check below and is skipped.
            ContentValues contentValues = (ContentValues) child.getTag();

            ImageView imgPrivacy = null;

            if(contentValues != null)
            {
                // Each type uses a different edit box id from the layouts inflated in createForm,
                // so the id has to follow the type here.
                if (contentValues.getAsString(TYPE).equals(TEXT))
                {
                    usrField = (SmartEditText) child.findViewById(R.id.edtInputBox);

                    imgPrivacy = (ImageView) child.findViewById(R.id.imgPrivacy);
                }
                else if (contentValues.getAsString(TYPE).equals(TEXTAREA))
                {
                    usrField = (SmartEditText) child.findViewById(R.id.edtInputArea);

                    imgPrivacy = (ImageView) child.findViewById(R.id.imgPrivacy);
                }
                else if (contentValues.getAsString(TYPE).equals(MAP)||contentValues.getAsString(TYPE).equals("location"))
                {
                    usrField = (SmartEditText) child.findViewById(R.id.edtInputBoxMap);

                    imgPrivacy = (ImageView) child.findViewById(R.id.imgPrivacy);
                }
                else if(contentValues.getAsString(TYPE).equals(DATE))
                {
                    usrField = (SmartEditText) child.findViewById(R.id.edtInputBoxClickable);

                    imgPrivacy = (ImageView) child.findViewById(R.id.imgPrivacy);

                    // Only a non-empty date is checked, and it uses the same "dd-MM-yyyy" pattern
                    // that the date picker writes; an empty date falls through to the required
                    // check below.
                    if (usrField.getText().toString().trim().length() > 0 && !SmartUtils.birthdateValidator(usrField.getText().toString().trim(),"dd-MM-yyyy"))
					{
						usrField.setFocusable(true);
						usrField.setError(getResources().getString(R.string.validation_invalid_birth_date));
						// The date row still goes through the collection step below, but because
						// flag is now false the request is never sent.
						flag =  false;
					}

                }
                else if(contentValues.getAsString(TYPE).equals(MULTIPLESELECT))
                {
                    usrField = (SmartEditText) child.findViewById(R.id.edtInputBoxClickable);

                    imgPrivacy = (ImageView) child.findViewById(R.id.imgPrivacy);
                }
                else if(contentValues.getAsString(TYPE).equals( TIME))
                {
                    usrField = (SmartEditText) child.findViewById(R.id.edtInputBoxClickable);

                    imgPrivacy = (ImageView) child.findViewById(R.id.imgPrivacy);
                }

                // Select rows skip the required check and read the spinner position instead of an
                // edit box.
                if (contentValues.getAsString(TYPE).equals(SELECT))
                {
                    SmartSpinner selectsp = (SmartSpinner) child.findViewById(R.id.spnDropDownBox);

                    ImageView imgSpinnerPrivacy = (ImageView) child.findViewById(R.id.imgPrivacy);

                    try
                    {
                        // The value comes from the OPTIONS array at the spinner's position, so the
                        // adapter built in createForm has to list the options in that same order;
                        // for example, options [{"value":"m"},{"value":"f"}] at position 1 give
                        // "f".
                        contentValues.put(VALUE,
                                new JSONArray(contentValues.getAsString(OPTIONS)).getJSONObject(selectsp.getSelectedItemPosition()).getString(VALUE));

                        // A missing privacy tag throws inside the try block, and the row is still
                        // added with whatever value was put before the throw.
                        contentValues.put("privacyValue", imgSpinnerPrivacy.getTag(R.id.privacy_value).toString());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Added after the try block, so the row's id is sent even when reading its
                    // value failed.
                    profileData.add(contentValues);
                }
                else
                {
                    // usrField is null for a type that no branch matched, and that row skips the
                    // check; rows that fail get an error on the field and are left out of
                    // profileData.
                    if(usrField!=null && usrField.getText().toString().trim().length()<=0 && contentValues.get(REQUIRED).equals("1"))
                    {
                        usrField.setError(getResources().getString(R.string.validation_value_required));

                        flag =  false;
                    }
                    else
                    {
                        // A location row sends JSON built from the shared hashMap once a pick
                        // exists; for example, address "Main St", latitude "1.5" and longitude
                        // "2.5" give {"lng":"2.5","lat":"1.5","desc":"","name":"Main St"}. Every
                        // location row gets the same last pick.
                        if(contentValues.getAsString(TYPE).equals("location") && hashMap.containsKey("longitude"))
                        {
                            JSONObject locationJSON = new JSONObject();

                            try {

                                locationJSON.put("lng",hashMap.get("longitude").toString().trim());

                                locationJSON.put("lat",hashMap.get("latitude").toString().trim());

                                locationJSON.put("desc","");

                                locationJSON.put("name",hashMap.get("address").toString().trim());

                                contentValues.put(VALUE, locationJSON.toString());

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                        }
                        else {
                            // Every other row, including a location row that has no pick, sends
                            // its trimmed box text.
                            contentValues.put(VALUE, usrField.getText().toString().trim());
                        }

                        // This is the privacy code last stored on the icon, either the initial
                        // code from createForm or one chosen in the dialog; none when the field's
                        // privacy did not parse.
                        contentValues.put("privacyValue", (String) imgPrivacy.getTag(R.id.privacy_value));

                        // The same ContentValues used as the row tag now also carries VALUE and
                        // "privacyValue", so the row definition is updated in place.
                        profileData.add(contentValues);
                    }
                }


            }

        }


        // Only reached when every row passed its checks.
        if(flag)
        {
            // Both listener callbacks hide this dialog.
            SmartUtils.showLoadingDialog(this);

            HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> map = new HashMap<>();
            map.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
            map.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
            map.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "submitNewUser");
            // Posts to the domain root; the server action is chosen by "task" in the body.
            map.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

            JSONObject requestObject = new JSONObject();
            try
            {
                requestObject.put("task", "registration");

                JSONObject taskData = new JSONObject();
                try
                {
                    // The account fields come from the launching intent's extras; org.json's put
                    // with a null value removes the key, so a missing extra leaves that key out.
                    taskData.put("name", getIntent().getStringExtra("IN_NAME"));
                    taskData.put("username", getIntent().getStringExtra("IN_USERNAME"));
                    taskData.put("password", getIntent().getStringExtra("IN_USERPASS"));
                    taskData.put("email", getIntent().getStringExtra("IN_USEREMAIL"));
                    taskData.put("full", 1);


                    // Each collected row becomes "f" plus its id, mapped to [value, privacy]; for
                    // example, id 7 with value "Paris" and privacy "20" gives "f7":
                    // ["Paris","20"]. Rows sharing an id overwrite one another in order.
                    for (ContentValues contentValues : profileData) {
                        taskData.put("f" + contentValues.getAsString("id"), new JSONArray(Arrays.asList(contentValues.getAsString(VALUE), contentValues.getAsString("privacyValue"))));
                    }


                } catch (Throwable exp) {

                }
                // taskData is attached even if filling it stopped part way, and it carries
                // whatever keys were put before that point.
                requestObject.put("taskData", taskData);
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            map.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestObject);
            map.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener()
            {
                @Override
                public void onResponseReceived(JSONObject jObj, boolean isSuccess, int statuscode)
                {
                    SmartUtils.hideLoadingDialog();

                    // Statuses 200 and 416 both lead to the success dialog; any other status only
                    // hides the loading dialog.
                    if(statuscode == 200 || statuscode == 416 )
                    {
                        SmartUtils.getOKDialog(SoltadexRegistrationStepMiddleActivity.this, getString(R.string.dialog_loading_registration),
                                getString(R.string.registration_successfully), getString(R.string.ok), false, new AlertNeutral() {
                                    @Override
                                    public void NeutralMathod(DialogInterface dialog, int id) {
                                        // Closing the screen after OK ends this step of the
                                        // registration.
                                        supportFinishAfterTransition();
                                    }
                                });

                    }
                }

                @Override
                public void onResponseError()
                {
                    SmartUtils.hideLoadingDialog();
                }
            });
            // The image extra is sent as a multipart part only when it is non-empty; otherwise
            // null is passed.
            String imageUrl = getIntent().getStringExtra("IN_USER_IMAGE");
            SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(map,imageUrl!=null && imageUrl.length()>0?imageUrl:null,"",false);

        }

    }


    /**
     * For each group, in cache order, adds a header and then one row per field of that group, so
     * the children of lnr_form go header, fields, header, fields. Each row is tagged with its
     * field ContentValues for submitNewUser, and each privacy icon gets the field, the current
     * code and a click listener; a field type that no branch matches adds no row.
     */
    private void createForm()
    {
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
            // Inflated with no parent, then added to lnr_form with addView.
            View groupLayout = inflater.inflate(R.layout.groupname_field_view, null);
            SmartTextView txtGroupLable = (SmartTextView) groupLayout.findViewById(R.id.txtGroupLable);
            txtGroupLable.setText(groups.get(groupIndex).getAsString("group_name"));
            lnr_form.addView(groupLayout);
            // Reads that group's rows from the cache table that getFieldGroups filled.
            fields = getFields(groups.get(groupIndex).getAsString("group_name"));


            for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++)
            {

                final ContentValues contentValue = fields.get(fieldIndex);

                // Every type branch below follows the same pattern: a caption with " *" when
                // required, the input, a privacy icon, the tag, then addView.
                if (contentValue.getAsString(TYPE).equals(TEXT)) {

                    View view = inflater.inflate(R.layout.inputbox_field_view, null);

                    SmartTextView txtInputBox = (SmartTextView) view.findViewById(R.id.txtInputBox);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInputBox.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtInputBox.setText(contentValue.getAsString(CAPTION));
                    }

                    SmartEditText edtInputBox = (SmartEditText) view.findViewById(R.id.edtInputBox);

                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);

                    imgPrivacy.setVisibility(View.VISIBLE);

                    if (contentValue.get(VALUE).toString().trim().length() > 0)
                    {
                        edtInputBox.setText(contentValue.getAsString(VALUE));
                    }
                    else
                    {
                        edtInputBox.setText(contentValue.getAsString(VALUE));
                    }

                    // The input type is chosen by whether the caption contains localized words:
                    // phone or year gives digits, and website or email gives the email variation.
                    if (contentValue.getAsString(CAPTION).contains(getString(R.string.phone)) || contentValue.getAsString(CAPTION).contains(getString(R.string.year)))
                    {
                        edtInputBox.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    else if (contentValue.getAsString(CAPTION).contains(getString(R.string.website)) || contentValue.getAsString(CAPTION).contains(getString(R.string.email)))
                    {
                        edtInputBox.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    }


                    // Sets the icon image from the field's initial privacy code.
                    updatePrivacy(contentValue, imgPrivacy);

                    try {

                        // The options tag is set before the value is parsed, so a bad privacy JSON
                        // still leaves the options on the icon for the listener to read.
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);

                        // For example, privacy {"value":"20","options":[...]} gives the tag "20";
                        // when parsing fails, privacy_value stays unset.
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The listener reads the field from the clicked view's tag rather than from a
                    // captured variable, so the same body works for every row.
                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);

                            ShowPrivacyDialog(cv, (ImageView) v);

                        }

                    });

                    // A "data" JSON with is_numeric set to "1" switches to decimal number input
                    // and overrides the caption-based choice above; a missing key or bad JSON is
                    // only logged.
                    try {

                        JSONObject join = new JSONObject(contentValue.getAsString("data"));

                        if (join.getString("is_numeric").equalsIgnoreCase("1")) {

                            edtInputBox.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    view.setTag(contentValue);
                    lnr_form.addView(view);
                }
                else if (contentValue.getAsString(TYPE).equals(TEXTAREA))
                {
                    View view = inflater.inflate(R.layout.inputarea_field_view, null);
                    SmartTextView txtInputArea = (SmartTextView) view.findViewById(R.id.txtInputArea);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInputArea.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtInputArea.setText(contentValue.getAsString(CAPTION));
                    }

                    SmartEditText edtInputArea = (SmartEditText) view.findViewById(R.id.edtInputArea);
                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);
                    imgPrivacy.setVisibility(View.VISIBLE);

                    // Unlike the text row, the box is only filled when the stored value is
                    // non-blank.
                    if (contentValue.get(VALUE).toString().trim().length() > 0) {
                        edtInputArea.setText(contentValue.getAsString(VALUE));
                    }
                    // Same privacy setup as the text row: icon image, options and code tags, then
                    // the dialog listener.
                    updatePrivacy(contentValue, imgPrivacy);
                    try {
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);
                            ShowPrivacyDialog(cv, (ImageView) v);
                        }

                    });
                    view.setTag(contentValue);
                    lnr_form.addView(view);

                }
                else if (contentValue.getAsString(TYPE).equals(SELECT))
                {

                    View view = inflater.inflate(R.layout.spinner_field_view, null);
                    SmartTextView txtDropDownBox = (SmartTextView) view.findViewById(R.id.txtDropDownBox);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtDropDownBox.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtDropDownBox.setText(contentValue.getAsString(CAPTION));
                    }

                    SmartSpinner spnDropDownBox = (SmartSpinner) view.findViewById(R.id.spnDropDownBox);
                    // The adapter is built from the same field, so the spinner positions line up
                    // with OPTIONS when submitNewUser reads them.
                    spnDropDownBox.setAdapter(SmartUtils.getSpinnerAdapter(this, contentValue));
                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);
                    imgPrivacy.setVisibility(View.VISIBLE);
                    // Privacy handling here matches the other rows, and submitNewUser reads this
                    // icon through the same imgPrivacy id.
                    updatePrivacy(contentValue, imgPrivacy);
                    try {
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);

                            ShowPrivacyDialog(cv, (ImageView) v);

                        }

                    });
                    view.setTag(contentValue);
                    lnr_form.addView(view);
                }
                else if (contentValue.get(TYPE).equals(MAP))
                {
                    View view = inflater.inflate(R.layout.inputboxmap_field_view, null);
                    SmartTextView txtInputBoxMap = (SmartTextView) view.findViewById(R.id.txtInputBoxMap);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInputBoxMap.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtInputBoxMap.setText(contentValue.getAsString(CAPTION));
                    }

                    final SmartEditText edtInputBoxMap = (SmartEditText) view.findViewById(R.id.edtInputBoxMap);
                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);
                    imgPrivacy.setVisibility(View.VISIBLE);
                    // Clicking the map icon opens the address picker for this row's box.
                    ImageView imgMap = (ImageView) view.findViewById(R.id.imgMap);
                    if (contentValue.get(VALUE).toString().trim().length() > 0) {
                        edtInputBoxMap.setText(contentValue.getAsString(VALUE));
                    }
                    updatePrivacy(contentValue, imgPrivacy);
                    try {
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);

                            ShowPrivacyDialog(cv, (ImageView) v);

                        }

                    });
                    imgMap.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            // onActivityResult has no other link back to the row, so the target
                            // box is stored before the picker starts.
                            editMapAddress=edtInputBoxMap;

                            // When fine location is not granted, the permission is requested
                            // instead, and onRequestPermissionsResult opens the map picker itself
                            // if the user grants it.
                            if(isFineLocationPermitted())
                            {
                                Intent intent = new Intent(SoltadexRegistrationStepMiddleActivity.this, IjoomerMapAddress.class);
                                startActivityForResult(intent, GET_ADDRESS_FROM_MAP);
                            }
                            else
                            {
                                requestFineLocation();
                            }
                        }

                    });
                    view.setTag(contentValue);
                    lnr_form.addView(view);
                }
                else if (contentValue.get(TYPE).equals("location"))
                {
                    View view = inflater.inflate(R.layout.inputboxmap_field_view, null);
                    SmartTextView txtInputBoxMap = (SmartTextView) view.findViewById(R.id.txtInputBoxMap);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInputBoxMap.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtInputBoxMap.setText(contentValue.getAsString(CAPTION));
                    }

                    final SmartEditText edtInputBoxLocation = (SmartEditText) view.findViewById(R.id.edtInputBoxMap);
                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);
                    imgPrivacy.setVisibility(View.VISIBLE);
                    ImageView imgMap = (ImageView) view.findViewById(R.id.imgMap);


                    if (contentValue.get(VALUE).toString().trim().length() > 0) {

                        try {
                             jsonObject = new JSONObject("{\\\"name\\\":\\\"\\\",\\\"desc\\\":\\\"\\\",\\\"lat\\\":\\\"0.0\\\",\\\"lng\\\":\\\"0.0\\\"}");
                            edtInputBoxLocation.setText(jsonObject.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    updatePrivacy(contentValue, imgPrivacy);
                    try {
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);

                            ShowPrivacyDialog(cv, (ImageView) v);

                        }

                    });

                    // The box is disabled, so its text changes only through the picker result.
                    edtInputBoxLocation.setEnabled(false);

                    edtInputBoxLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            editMapAddress=edtInputBoxLocation;

                            Intent intent = new Intent(SoltadexRegistrationStepMiddleActivity.this, IjoomerLocationAddress.class);

                            try {

                                // The picker is centered on the previous pick when hashMap holds
                                // one; otherwise "lat" and "lng" are read from the field's stored
                                // value parsed as JSON, and a parse failure leaves the extras
                                // unset while the picker still starts.
                                if (hashMap!=null && hashMap.size()>0)
                                {
                                    intent.putExtra("lat",hashMap.get("latitude").toString());
                                    intent.putExtra("lng",hashMap.get("longitude").toString());

                                }
                                else
                                {
                                    jsonObject = new JSONObject(contentValue.get(VALUE).toString().trim());
                                    intent.putExtra("lat",jsonObject.getString("lat"));
                                    intent.putExtra("lng",jsonObject.getString("lng"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            startActivityForResult(intent,GET_ADDRESS_FROM_LOCATION);
                        }
                    });
                    // Unlike the map row, this icon starts the location picker without checking
                    // the location permission.
                    imgMap.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {
                            editMapAddress=edtInputBoxLocation;

                            Intent intent = new Intent(SoltadexRegistrationStepMiddleActivity.this, IjoomerLocationAddress.class);

                            try
                            {
                                if (hashMap!=null && hashMap.size()>0)
                                {
                                    intent.putExtra("lat",hashMap.get("latitude").toString());
                                    intent.putExtra("lng",hashMap.get("longitude").toString());

                                }
                                else
                                {
                                    jsonObject = new JSONObject(contentValue.get(VALUE).toString().trim());
                                    intent.putExtra("lat",jsonObject.getString("lat"));
                                    intent.putExtra("lng",jsonObject.getString("lng"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                                startActivityForResult(intent,GET_ADDRESS_FROM_LOCATION);

                        }

                    });
                    view.setTag(contentValue);
                    lnr_form.addView(view);
                }
                else if (contentValue.getAsString(TYPE).equals(DATE))
                {
                    View view = inflater.inflate(R.layout.inputboxclickable_field_view, null);
                    SmartTextView txtInputBoxClickable = (SmartTextView) view.findViewById(R.id.txtInputBoxClickable);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInputBoxClickable.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtInputBoxClickable.setText(contentValue.getAsString(CAPTION));
                    }

                    final SmartEditText edtInputBoxClickable = (SmartEditText) view.findViewById(R.id.edtInputBoxClickable);
                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);
                    imgPrivacy.setVisibility(View.VISIBLE);
                    // The stored value is shown as the starting date, and the picker opens with
                    // the current box text.
                    edtInputBoxClickable.setText(contentValue.getAsString(VALUE));

                    edtInputBoxClickable.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // The picker writes "dd-MM-yyyy", the same pattern submitNewUser
                            // validates against, and clears any earlier error on the box.
                            SmartUtils.getDateDialog(SoltadexRegistrationStepMiddleActivity.this, ((SmartEditText) v).getText().toString(), true, new CustomClickListener() {
                                @Override
                                public void onClick(String date) {
                                    ((SmartEditText) v).setText(date);
                                    ((SmartEditText) v).setError(null);
                                }
                            }, "dd-MM-yyyy");                        }
                    });

                    updatePrivacy(contentValue, imgPrivacy);
                    try {
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);

                            ShowPrivacyDialog(cv, (ImageView) v);

                        }

                    });
                    view.setTag(contentValue);
                    lnr_form.addView(view);
                }
                else if (contentValue.getAsString(TYPE).equals(TIME))
                {
                    View view = inflater.inflate(R.layout.inputboxclickable_field_view, null);
                    SmartTextView txtInputBoxClickable = (SmartTextView) view.findViewById(R.id.txtInputBoxClickable);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInputBoxClickable.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtInputBoxClickable.setText(contentValue.getAsString(CAPTION));
                    }

                    final SmartEditText edtInputBoxClickable = (SmartEditText) view.findViewById(R.id.edtInputBoxClickable);
                    // The stored value is shown as the starting time.
                    edtInputBoxClickable.setText(contentValue.getAsString(VALUE));
                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);
                    imgPrivacy.setVisibility(View.VISIBLE);

                    edtInputBoxClickable.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // The time format comes from a string resource; no time check runs at
                            // submit.
                            SmartUtils.getTimeDialog(SoltadexRegistrationStepMiddleActivity.this, ((SmartEditText) v).getText().toString(), new CustomClickListener() {
                                @Override
                                public void onClick(String time) {
                                    ((SmartEditText) v).setText(time);
                                    ((SmartEditText) v).setError(null);
                                }
                            }, getString(R.string.time_format));
                        }
                    });


                    updatePrivacy(contentValue, imgPrivacy);
                    try {
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);

                            ShowPrivacyDialog(cv, (ImageView) v);

                        }


                    });
                    view.setTag(contentValue);
                    lnr_form.addView(view);
                }
                else if (contentValue.getAsString(TYPE).equals(MULTIPLESELECT))
                {
                    View view = inflater.inflate(R.layout.inputboxclickable_field_view, null);
                    SmartTextView txtInputBoxClickable = (SmartTextView) view.findViewById(R.id.txtInputBoxClickable);

                    if (contentValue.getAsString(REQUIRED).equalsIgnoreCase("1")) {
                        txtInputBoxClickable.setText(contentValue.getAsString(CAPTION) + " *");
                    } else {
                        txtInputBoxClickable.setText(contentValue.getAsString(CAPTION));
                    }

                    final SmartEditText edtInputBoxClickable = (SmartEditText) view.findViewById(R.id.edtInputBoxClickable);
                    // The box shows the stored value, and the dialog's result text is what gets
                    // submitted.
                    edtInputBoxClickable.setText(contentValue.getAsString(VALUE));
                    final ImageView imgPrivacy = (ImageView) view.findViewById(R.id.imgPrivacy);
                    imgPrivacy.setVisibility(View.VISIBLE);

                    edtInputBoxClickable.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // The dialog gets the caption, the OPTIONS JSON and the current text,
                            // and writes its returned string back into the box.
                            SmartUtils.getMultiSelectionDialog(SoltadexRegistrationStepMiddleActivity.this, contentValue.getAsString(CAPTION), contentValue.getAsString(OPTIONS), ((SmartEditText) v).getText().toString(), new CustomClickListener() {
                                @Override
                                public void onClick(String data) {
                                    ((SmartEditText) v).setText(data);
                                }
                            });
                        }
                    });

                    updatePrivacy(contentValue, imgPrivacy);
                    try {
                        imgPrivacy.setTag(R.id.privacy_options, contentValue);
                        imgPrivacy.setTag(R.id.privacy_value, new JSONObject(contentValue.getAsString("privacy")).getString("value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    imgPrivacy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContentValues cv = (ContentValues) v.getTag(R.id.privacy_options);

                            ShowPrivacyDialog(cv, (ImageView) v);

                        }


                    });
                    view.setTag(contentValue);
                    lnr_form.addView(view);
                }
            }
        }

    }


    /**
     * Maps privacy codes "10", "20", "30" and "40" to the public, site member, friend and only me
     * icons; any other code leaves the icon as it is, and a parse failure is only logged.
     */
    private void updatePrivacy(ContentValues contentValue, ImageView imgPrivacy) {
        try {
            JSONObject privacy = new JSONObject(contentValue.getAsString("privacy"));
            if (privacy.getString("value").equals("10")) {
                imgPrivacy.setImageResource(R.drawable.soltadex_privacy_public);
            } else if (privacy.getString("value").equals("20")) {
                imgPrivacy.setImageResource(R.drawable.soltadex_privacy_sitemember);
            } else if (privacy.getString("value").equals("30")) {
                imgPrivacy.setImageResource(R.drawable.soltadex_privacy_friend);
            } else if (privacy.getString("value").equals("40")) {
                imgPrivacy.setImageResource(R.drawable.soltadex_privacy_onlyme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the field's privacy options as a list and applies the chosen one. Each label is taken
     * from "title", then "name" (with "&rsaquo;" shown as " > "), then CAPTION, then VALUE. The
     * labels are listed in the same order as the options array, so the tapped index maps straight
     * back to its option.
     */
    private void ShowPrivacyDialog(final ContentValues field, final ImageView imgPrivacyValue) {
        try {

            // Logs the whole field definition before the options are read.
            Log.v("@@@@@@PRIVACY", field.toString());

            ArrayList<String> optionList = new ArrayList<String>();
            JSONArray privacyOptionArray = new JSONObject(field.getAsString("privacy")).getJSONArray(OPTIONS);
            for (int index = 0, len = privacyOptionArray.length(); index < len; index++) {
                JSONObject privacyObject = (JSONObject) privacyOptionArray.get(index);
                if (privacyObject.has("title"))
                    optionList.add(privacyObject.getString("title"));
                else if (privacyObject.has("name"))
                    optionList.add(privacyObject.getString("name").replace("&rsaquo;", " > "));
                else if (privacyObject.has(CAPTION))
                    optionList.add(privacyObject.getString(CAPTION));
                else
                    optionList.add(privacyObject.getString(VALUE));
            }
            // Converts the labels to an array for the dialog's item list.
            String[] privacyOptions = SmartUtils.getStringArray(optionList);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(privacyOptions, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The options are parsed again when an item is tapped, and the index lines
                        // up because the labels were built in array order.
                        JSONArray privacyArray = new JSONObject(field.getAsString("privacy")).getJSONArray(OPTIONS);
                        JSONObject optionsJOBJ = privacyArray.getJSONObject(which);
                        // Only the icon tag changes and the field's "privacy" JSON stays the same,
                        // so submitNewUser sends the code picked here while reopening the dialog
                        // still lists the same options.
                        imgPrivacyValue.setTag(R.id.privacy_value, optionsJOBJ.getString(VALUE));
                        // Uses the same code-to-icon mapping as updatePrivacy, applied to the
                        // newly chosen code.
                        if (imgPrivacyValue.getTag(R.id.privacy_value).toString().equals("10")) {
                            imgPrivacyValue.setImageResource(R.drawable.soltadex_privacy_public);
                        } else if (imgPrivacyValue.getTag(R.id.privacy_value).toString().equals("20")) {
                            imgPrivacyValue.setImageResource(R.drawable.soltadex_privacy_sitemember);
                        } else if (imgPrivacyValue.getTag(R.id.privacy_value).toString().equals("30")) {
                            imgPrivacyValue.setImageResource(R.drawable.soltadex_privacy_friend);
                        } else if (imgPrivacyValue.getTag(R.id.privacy_value).toString().equals("40")) {
                            imgPrivacyValue.setImageResource(R.drawable.soltadex_privacy_onlyme);
                        }
                    } catch (Throwable exp) {
                        exp.printStackTrace();
                    }
                }
            });
            builder.show();
        } catch (Throwable exp) {
            exp.printStackTrace();
        }
    }



    /**
     * Returns the cached field rows whose group_name matches, in the order the cache returns them,
     * or null when the query throws.
     */
    private ArrayList<ContentValues> getFields(String groupName)
    {
        try {
            // quotes are doubled so the group name stays a single SQL string literal
            return smartCaching.getDataFromCache("registration", "SELECT * FROM registration where group_name='" + String.valueOf(groupName).replace("'", "''") + "'");
        } catch (Throwable e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Queues a request for the profile types through the multipart queue. On status 200 the
     * "profiletype" array is read and logged, and the "fields" array is cached as the
     * "registration" table whose groups then build the form. The loading dialog is hidden on any
     * response or error.
     */
    private void getFieldGroups()
    {
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> map = new HashMap<>();
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        // This tag is only a request label; the action comes from the ext keys below.
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "submitNewEvent");
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject requestObject = new JSONObject();
        try
        {
            requestObject.put("extName", "jomsocial");
            requestObject.put("extView", "user");
            // The extName, extView and extTask values together select the server call that returns
            // profile types and fields.
            requestObject.put("extTask", "profileTypes");

            JSONObject taskData = new JSONObject();
            try
            {
                taskData.put("", "");
            } catch (Throwable exp) {

            }

            requestObject.put("taskData", taskData);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, requestObject);
        map.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener()
        {
            @Override
            public void onResponseReceived(JSONObject jObj, boolean isSuccess, int statuscode)
            {
                // Hidden before the status check, so the dialog closes on every response.
                SmartUtils.hideLoadingDialog();
                if(statuscode == 200)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(jObj.toString());

                        JSONArray jarr = jsonObject.getJSONArray("profiletype") ;

                        // The "fields" array is cached first, because the group query and
                        // getFields both read from that table.
                        smartCaching.cacheResponse(jsonObject.getJSONArray("fields"), "registration");
                        // Group order follows what the DISTINCT query returns, and it decides the
                        // order of the headers in the form.
                        groups = smartCaching.getDataFromCache("registration", "SELECT DISTINCT group_name FROM registration");
                        // Adds rows to lnr_form without clearing it, so each 200 response appends
                        // a full form.
                        createForm();

                        Log.v("@@@WWE"," JObj "+jarr);
                        Log.v("@@@WWE"," Arr "+jarr.length());
                        Log.v("@@@WWE"," Arr "+jarr);

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError()
            {
                SmartUtils.hideLoadingDialog();
            }
        });

        // The last argument is true here and false in submitNewUser; no image path is sent with
        // this request.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(map,null, "",true);
    }



    /* EditText to be set*/
    private SmartEditText editMapAddress;
    /**
     * Only RESULT_OK results are handled; a cancelled or failed result reaches neither branch nor
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == GET_ADDRESS_FROM_MAP) {

                // Both pickers return a HashMap under "MAP_ADDRESSS_DATA", and the "address" entry
                // goes into the box that was stored on the click.
                HashMap<String, String> locationInfo = (HashMap<String, String>) data.getSerializableExtra("MAP_ADDRESSS_DATA");
                editMapAddress.setText(locationInfo.get("address"));
            }else if (requestCode == GET_ADDRESS_FROM_LOCATION) {

                HashMap<String, String> locationInfo = (HashMap<String, String>) data.getSerializableExtra("MAP_ADDRESSS_DATA");
                editMapAddress.setText(locationInfo.get("address"));

                // Only location results are merged, so a later map pick does not change the JSON
                // that location rows submit.
                hashMap.putAll((HashMap) data.getSerializableExtra("MAP_ADDRESSS_DATA"));
            } else {
                // Reached only for successful results with other request codes.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }




    //==============================Toolbar===========================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The submit item inflated here is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_submit)
        {
            // The keyboard is hidden first so that field errors set during validation are visible.
            SmartUtils.hideSoftKeyboard(this);

            submitNewUser();

            return true;
        }
        // Other items, such as those of the base class, are handled by super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar mToolBar, ActionBarDrawerToggle actionBarDrawerToggle)
    {
        // Shows the up arrow, and the navigation listener below closes the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        mToolBar.setTitle(getString(R.string.registration));

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this step without submitting anything.
                supportFinishAfterTransition();

            }
        });
    }

    //============================Permissions====================================

    public boolean isFineLocationPermitted()
    {
        // Checked each time the map icon is clicked, so a permission revoked later is requested
        // again.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    public void requestFineLocation()
    {
        // The rationale case is only logged; the request below is sent either way.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION))
        {
            Log.v("@@@WWE", "Permission was dnied earlier ");
        }

        // The result comes back to onRequestPermissionsResult with FINE_PERMISSION_CODE.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode ,String permission[],int[] grantResult)
    {

        if(requestCode == FINE_PERMISSION_CODE)
        {
            // On grant, the map picker opens right away; editMapAddress was already set by the
            // click that asked for permission, so the address lands in that row. A denial is only
            // logged.
            if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
            {
                SoltadexRegistrationStepMiddleActivity.this.startActivityForResult(new Intent(SoltadexRegistrationStepMiddleActivity.this,IjoomerMapAddress.class), GET_ADDRESS_FROM_MAP);

            }
            Log.v("@@@TTT", "onRequest PErmission Ressult MASter Activity ");
        }



    }
}
