/*
 * Bundles static helpers used across screens. Progress dialogs live in two static slots, and each
 * show hides the slot's earlier dialog first. The alert and picker dialogs report back through
 * listener interfaces. Spinner adapters are built from JSON option lists, and dates are read and
 * written with a strict US-locale parser. Geocoding helpers sit alongside a few process-wide
 * values: the last coordinates, a reload flag and cookie clearing. Every picker starts from
 * calendarOf and writes its result in the caller's format, so one format string both reads the
 * start value and writes the result.
 */
package com.smart.framework;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.smart.common.AnnouncementAndDiscussionListener;
import com.smart.customviews.CustomClickListener;
import com.soltadex.deeplinkin.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The framework's shared helpers: dialogs, feedback, validators, dates and places.
 */
public class SmartUtils {

    /**
     * Path of the last audio recording, handed from the recorder to the wall post screen.
     */
    public static String PATH_AUDIO = "";

    /**
     * At most one loading dialog is tracked; the slot is null whenever no dialog is known to be
     * showing.
     */
    private static ProgressDialog loadingDialog;
    private static ProgressDialog progressDialog;
    /**
     * Process-wide flag, false until setIsReloadRequired is called; reading it does not clear it.
     */
    private static boolean reloadRequired;
    /**
     * Kept as text; both read "0" until setLatLong runs.
     */
    private static String latitude = "0";
    private static String longitude = "0";

    //region feedback

    public static void showLoadingDialog(Context context) {
        // Hiding the old dialog first keeps two calls from stacking dialogs and losing the
        // reference to the first one.
        hideLoadingDialog();
        try {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(context.getString(R.string.dialog_loading_please_wait));
            // Not cancelable, so back press cannot close it; the caller must call
            // hideLoadingDialog.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception e) {
            // If building or showing fails, the slot is reset so a later hide does not touch a
            // dialog that never appeared.
            loadingDialog = null;
        }
    }

    public static void hideLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when dismiss threw, so the next show starts from an empty slot.
        loadingDialog = null;
    }

    public static void showProgressDialog(Context context, String message, boolean cancelable) {
        // Same pattern as the loading dialog but with its own slot, so a loading dialog and a
        // progress dialog can be up at once; cancelable lets back press close it.
        hideProgressDialog();
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    public static void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    public static void showSnackBar(Activity activity, String text, int duration) {
        // Uses the container a SmartActivity names, falling back to the activity's content view
        // when that is null or the activity is another kind.
        View container = activity instanceof SmartActivity ? ((SmartActivity) activity).getSnackBarContainer() : null;
        if (container == null) {
            container = activity.findViewById(android.R.id.content);
        }
        // String.valueOf turns a null text into the text "null" rather than failing.
        Snackbar snackbar = Snackbar.make(container, String.valueOf(text), duration);
        snackbar.show();
        // Only a SmartActivity is handed the snackbar through setSnackbar; other activities get no
        // reference to it.
        if (activity instanceof SmartActivity) {
            ((SmartActivity) activity).setSnackbar(snackbar);
        }
    }

    /**
     * Short toast; ting below is the same with the long duration.
     */
    public static void tong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void ting(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With nothing focused there is no window token to pass, so the call is skipped and the
        // keyboard stays as it is.
        if (focused != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    //endregion

    //region dialogs

    public static void getConfirmDialog(Context context, String title, String message, String positive, String negative, boolean cancelable, final AlertMagnatic listener) {
        // Each button passes the dialog and the button id to the listener; the builder's buttons
        // close the dialog after either click.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.PositiveMethod(dialog, which);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.NegativeMethod(dialog, which);
                    }
                })
                .show();
    }

    public static void getOKDialog(Context context, String title, String message, String button, boolean cancelable, final AlertNeutral listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNeutralButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.NeutralMathod(dialog, which);
                    }
                })
                .show();
    }

    /**
     * A date picker starting on current (or today); a birth date (birthDate true) cannot be
     * after today. The chosen date is handed on in the given format.
     */
    public static void getDateDialog(Context context, String current, boolean birthDate, final CustomClickListener listener, final String format) {
        // Starts on the date current reads as in format, or on now when current is empty or does
        // not read.
        final Calendar calendar = calendarOf(current, format);
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the date fields change; the hour and minute stay as calendarOf set them, so
                // a format with a time part keeps the start time.
                calendar.set(year, month, day);
                // The picker's month is zero-based like Calendar's, so it goes in unchanged, and
                // the text is written in the same format the start value was read with.
                listener.onClick(new SimpleDateFormat(format, Locale.US).format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (birthDate) {
            // A max date of now keeps days after today out of reach, matching what
            // birthdateValidator accepts.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dialog.show();
    }

    public static void getTimeDialog(Context context, String current, final CustomClickListener listener, final String format) {
        final Calendar calendar = calendarOf(current, format);
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Only hour and minute change; the date and the seconds keep their values from
                // calendarOf.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                listener.onClick(new SimpleDateFormat(format, Locale.US).format(calendar.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * A date picker followed by a time picker; the moment is handed on in the given format.
     */
    public static void getDateTimeDialog(final Context context, String current, final CustomClickListener listener, final String format) {
        // One calendar is shared by both pickers, so the date set in the first is still there when
        // the second sets the time.
        final Calendar calendar = calendarOf(current, format);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                // The time picker opens only after a date is set; cancelling it means the listener
                // hears nothing, even though a date was chosen.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed so the result is a whole minute whatever the start
                        // time carried.
                        calendar.set(Calendar.SECOND, 0);
                        listener.onClick(new SimpleDateFormat(format, Locale.US).format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Lists the options' values with the comma-separated selected ones checked; the checked
     * values are handed on comma-separated.
     */
    public static void getMultiSelectionDialog(Context context, String caption, String optionsJson, String selected, final CustomClickListener listener) {
        final ArrayList<String> values = new ArrayList<>();
        try {
            JSONArray options = new JSONArray(optionsJson);
            for (int i = 0; i < options.length(); i++) {
                values.add(options.getJSONObject(i).getString("value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Selected values match by exact text, spaces included: with selected "a, b" and values a
        // and b, only a is checked, because the split gives " b".
        List<String> chosen = Arrays.asList(TextUtils.isEmpty(selected) ? new String[0] : selected.split(","));
        // Shared by the item clicks and the OK click, so it holds the live state of the boxes
        // until OK reads it.
        final boolean[] checked = new boolean[values.size()];
        for (int i = 0; i < values.size(); i++) {
            checked[i] = chosen.contains(values.get(i));
        }
        new AlertDialog.Builder(context)
                .setTitle(caption)
                .setMultiChoiceItems(values.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Values come out in option order, not click order; with none checked the
                        // joined text is empty.
                        ArrayList<String> result = new ArrayList<>();
                        for (int i = 0; i < values.size(); i++) {
                            if (checked[i]) {
                                result.add(values.get(i));
                            }
                        }
                        listener.onClick(TextUtils.join(",", result));
                    }
                })
                .show();
    }

    /**
     * A title and a message to write; both must be given before the listener hears them.
     */
    public static void getAnnouncementOrDiscussionCreateDialog(Activity activity, String title, String initialTitle, String initialMessage, String fileUploadFlag, final AnnouncementAndDiscussionListener listener) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText edtTitle = new EditText(activity);
        edtTitle.setHint(R.string.title);
        edtTitle.setText(initialTitle);
        final EditText edtMessage = new EditText(activity);
        edtMessage.setHint(R.string.message);
        edtMessage.setText(initialMessage);
        form.addView(edtTitle);
        form.addView(edtMessage);
        // The OK button gets a null listener here and a View listener after show, because
        // getButton only returns it once shown and a builder listener would close the dialog on
        // every click; this way the dialog stays open until both fields pass.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(form)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text counts as empty; the title is checked first, so only its
                // error shows while both are empty.
                if (edtTitle.getText().toString().trim().length() == 0) {
                    edtTitle.setError(edtTitle.getContext().getString(R.string.validation_value_required));
                } else if (edtMessage.getText().toString().trim().length() == 0) {
                    edtMessage.setError(edtMessage.getContext().getString(R.string.validation_value_required));
                } else {
                    dialog.dismiss();
                    // Both texts are passed trimmed, and the third argument is always empty.
                    listener.onClick(edtTitle.getText().toString().trim(), edtMessage.getText().toString().trim(), "");
                }
            }
        });
    }

    public static void ShowImageDialog(Activity activity, String url) {
        Dialog dialog = new Dialog(activity);
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        dialog.setContentView(image);
        // The two true flags ask AQuery to cache the image in memory and in files; it loads into
        // the view after the dialog is built.
        new AQuery(activity).id(image).image(url, true, true);
        dialog.show();
    }

    public static void ShowPrivacyDialog(Activity activity, final PrivacyListener listener) {
        final String[] labels = activity.getResources().getStringArray(R.array.wall_post_type);
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets the label text, not its index, so callers compare it
                        // against the strings of the same array.
                        listener.onClick(labels[which]);
                    }
                })
                .show();
    }

    public static void ShowUploadVideoDialog(Activity activity, final UploadVideoListener listener) {
        new AlertDialog.Builder(activity)
                .setItems(activity.getResources().getStringArray(R.array.upload_video_type), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the index of the picked row in upload_video_type.
                        listener.onClick(which);
                    }
                })
                .show();
    }

    //endregion

    //region adapters

    /**
     * A spinner's adapter over labelled items; knows the position of the item first selected.
     */
    public static class MyCustomAdapter extends ArrayAdapter<String> {
        /**
         * Index into the labels of the item whose value matched; 0 when none matched or the list
         * is empty.
         */
        private final int defaultPosition;

        MyCustomAdapter(Context context, List<String> labels, int defaultPosition) {
            super(context, android.R.layout.simple_spinner_item, labels);
            // The closed spinner uses the simple item layout and the open list the dropdown
            // layout.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.defaultPosition = defaultPosition;
        }

        public int getDefaultPosition() {
            return defaultPosition;
        }
    }

    /**
     * The options of a form field (its "options" JSON), with its current "value" selected.
     */
    public static MyCustomAdapter getSpinnerAdapter(Context context, ContentValues field) {
        // Stays 0 unless an option's value equals the field's value; with several matches the last
        // one wins.
        int selected = 0;
        ArrayList<String> labels = new ArrayList<>();
        try {
            JSONArray options = new JSONArray(field.getAsString("options"));
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                labels.add(labelOf(option));
                // When the field has no value, equals is false for every option and the first
                // option stays selected.
                if (option.optString("value").equals(field.getAsString("value"))) {
                    selected = i;
                }
            }
        } catch (Exception e) {
            // A parse failure keeps the labels read so far and the selection found so far.
            e.printStackTrace();
        }
        return new MyCustomAdapter(context, labels, selected);
    }

    public static MyCustomAdapter getSpinnerAdapter(Context context, JSONArray items) {
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // A null entry becomes an empty label, so positions still line up with the items.
            labels.add(labelOf(items.optJSONObject(i)));
        }
        return new MyCustomAdapter(context, labels, 0);
    }

    private static String labelOf(JSONObject item) {
        if (item == null) {
            return "";
        }
        // The first key present wins in this order, so an item with both name and title shows its
        // name.
        for (String key : new String[]{"name", "title", "caption"}) {
            if (item.has(key)) {
                return item.optString(key);
            }
        }
        // Falls back to value; optString gives an empty label when that too is missing.
        return item.optString("value");
    }

    public static String[] getStringArray(ArrayList<String> list) {
        return list.toArray(new String[0]);
    }

    //endregion

    //region validators and dates

    public static boolean emailValidator(String email) {
        // Null is rejected before matching; the platform's email pattern must match the whole
        // text.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A birth date is valid when it reads in the format and is not after today.
     */
    public static boolean birthdateValidator(String date, String format) {
        Date birth = getDateFromString(date, format);
        // Unreadable text gives null and so false; a date of today passes, since its midnight is
        // not after now.
        return birth != null && !birth.after(new Date());
    }

    /**
     * The date read in one format and written in another; the text itself when it does not read.
     */
    public static String format(String date, String inFormat, String outFormat) {
        Date parsed = getDateFromString(date, inFormat);
        // A null date also comes back as null, because parsing null fails.
        return parsed == null ? date : new SimpleDateFormat(outFormat, Locale.US).format(parsed);
    }

    /**
     * Whether the two dates fall on the same outFormat unit (e.g. the same day).
     */
    public static boolean isEqualDates(String date1, String date2, String inFormat, String outFormat) {
        Date first = getDateFromString(date1, inFormat);
        Date second = getDateFromString(date2, inFormat);
        if (first == null || second == null) {
            return false;
        }
        SimpleDateFormat out = new SimpleDateFormat(outFormat, Locale.US);
        // Comparing formatted text sets the unit: with "yyyy-MM-dd" two times on the same day are
        // equal, with "yyyy-MM" any two in the same month are.
        return out.format(first).equals(out.format(second));
    }

    public static Date getDateFromString(String date, String format) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year; text left over after a full match is still ignored by
            // parse(String).
            parser.setLenient(false);
            return parser.parse(date);
        } catch (Exception e) {
            // Any failure, including a null date or a bad pattern, gives null.
            return null;
        }
    }

    /**
     * A Unix time (in seconds) written in the given format.
     */
    public static String getDateFromTimeStamp(long timestamp, String format) {
        // Seconds times 1000 as a long give the milliseconds Date expects, so 86400 becomes
        // 86,400,000 ms; the text uses the device's default time zone.
        return new SimpleDateFormat(format, Locale.US).format(new Date(timestamp * 1000L));
    }

    private static Calendar calendarOf(String current, String format) {
        // Starts at now, so a missing or unreadable current leaves the pickers on the present date
        // and time.
        Calendar calendar = Calendar.getInstance();
        Date date = TextUtils.isEmpty(current) ? null : getDateFromString(current, format);
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    //endregion

    //region places

    public static String getLatitude() {
        return latitude;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLatLong(double lat, double lng) {
        latitude = String.valueOf(lat);
        longitude = String.valueOf(lng);
    }

    public static boolean isValidLatLng(double lat, double lng) {
        // Both ranges are inclusive, and the exact point 0,0 is refused, which is also what the
        // unset latitude and longitude read as.
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && !(lat == 0 && lng == 0);
    }

    public static Address getAddressFromLatLong(Context context, double lat, double lng) {
        try {
            // Geocoder runs synchronously and may do network I/O; any failure or an empty result
            // gives null.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Address getLatLongFromAddress(Context context, String address) {
        try {
            // The same lookup the other way: the first match for the address text, or null.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //endregion

    //region misc

    public static float convertDpToPixel(float dp, Context context) {
        // density is pixels per dp, so 16 dp on a density-2 screen gives 32 pixels; the result is
        // not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The id of a YouTube video link, or "" for any other text.
     */
    public static String getYoutubeId(String url) {
        if (url == null) {
            return "";
        }
        // Group 1 is the 11 characters after watch?v= (also when other query fields come first),
        // embed/, v/, shorts/ or the short youtu.be/ host; find scans anywhere in the text, so
        // parameters after the id are ignored.
        Matcher matcher = Pattern.compile("(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})").matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Forgets the session cookies kept for the backend.
     */
    public static void removeCookie() {
        // Clears cookies only when the default handler is a CookieManager, as SmartWebManager
        // installs; otherwise nothing happens.
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    public static boolean isReloadRequired() {
        return reloadRequired;
    }

    public static void setIsReloadRequired(boolean required) {
        // The flag stays as set until the next call here.
        reloadRequired = required;
    }

    //endregion
}
