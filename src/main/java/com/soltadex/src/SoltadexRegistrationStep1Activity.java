/*
 * Collects the four required sign-up fields and an optional picture, checks them on Next, and
 * hands them to SoltadexRegistrationStepMiddleActivity. The picture is chosen through a system
 * content picker and copied into the app's cache directory, and userImagePath keeps only the
 * copy's path. Validation first marks every blank field, then checks the e-mail format once all
 * four are filled. On success this screen finishes, so Back from the next step does not return
 * here.
 */
package com.soltadex.src;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartEditText;
import com.smart.framework.SmartUtils;
import com.soltadex.deeplinkin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sign-up, step 1: name, username, password, e-mail and an optional picture. Once they are
 * valid, step 2 (the profile fields) gets them as IN_NAME, IN_USERNAME, IN_USERPASS,
 * IN_USEREMAIL and IN_USER_IMAGE.
 */
public class SoltadexRegistrationStep1Activity extends SoltadexCoreMaster {

    /**
     * Request code that onActivityResult matches to recognise the picker's result among others.
     */
    private static final int PICK_IMAGE = 1;

    private TextInputLayout tilName, tilUserName, tilPassword, tilEmail;
    private SmartEditText edtName, edtUserName, edtPassword, edtEmail;
    private ImageView imgUserImage;
    private SmartButton btnPickImage, btnNext;
    /**
     * Starts empty and changes only when a picked image has been copied in full, so the next step
     * receives an empty string when no picture was chosen.
     */
    private String userImagePath = "";

    @Override
    public int getLayoutID() {
        return R.layout.soltadex_registration_step1;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        tilName = (TextInputLayout) findViewById(R.id.tilName);
        tilUserName = (TextInputLayout) findViewById(R.id.tilUserName);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        edtName = (SmartEditText) findViewById(R.id.edtName);
        edtUserName = (SmartEditText) findViewById(R.id.edtUserName);
        edtPassword = (SmartEditText) findViewById(R.id.edtPassword);
        edtEmail = (SmartEditText) findViewById(R.id.edtEmail);
        imgUserImage = (ImageView) findViewById(R.id.imgUserImage);
        btnPickImage = (SmartButton) findViewById(R.id.btnPickImage);
        btnNext = (SmartButton) findViewById(R.id.btnNext);
    }

    @Override
    public void setActionListeners() {
        btnPickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartUtils.hideSoftKeyboard(SoltadexRegistrationStep1Activity.this);
                // The non-short-circuit & calls required on every field, so all blank fields get
                // their error in one tap; with && an empty name would stop the checks and leave a
                // blank username unmarked. Example: name and e-mail empty gives two errors and
                // valid=false.
                boolean valid = required(tilName, edtName) & required(tilUserName, edtUserName) & required(tilPassword, edtPassword) & required(tilEmail, edtEmail);
                // The format check runs only when all four fields are filled, so a blank e-mail
                // shows the required message rather than the invalid one.
                if (valid && !SmartUtils.emailValidator(edtEmail.getText().toString().trim())) {
                    tilEmail.setError(getString(R.string.validation_invalid_email));
                    valid = false;
                }
                if (valid) {
                    Intent intent = new Intent(SoltadexRegistrationStep1Activity.this, SoltadexRegistrationStepMiddleActivity.class);
                    intent.putExtra("IN_NAME", edtName.getText().toString().trim());
                    intent.putExtra("IN_USERNAME", edtUserName.getText().toString().trim());
                    intent.putExtra("IN_USERPASS", edtPassword.getText().toString().trim());
                    intent.putExtra("IN_USEREMAIL", edtEmail.getText().toString().trim());
                    intent.putExtra("IN_USER_IMAGE", userImagePath);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Returns whether the trimmed text is non-empty and sets or clears the layout's error to
     * match, so a field fixed since the last tap loses its old message; input of only spaces
     * counts as empty.
     */
    private boolean required(TextInputLayout layout, SmartEditText field) {
        boolean filled = !TextUtils.isEmpty(field.getText().toString().trim());
        layout.setError(filled ? null : getString(R.string.validation_value_required));
        return filled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and a result that carries no content Uri.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The timestamp gives each pick its own file, so a second pick does not overwrite the
            // first copy.
            File copy = new File(getCacheDir(), "registration_" + System.currentTimeMillis() + ".jpg");
            // Try-with-resources closes both streams whether the copy succeeds or throws.
            try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Set only after the whole stream has been copied; if opening or copying throws,
                // the catch leaves the previous path and preview unchanged.
                userImagePath = copy.getAbsolutePath();
                imgUserImage.setImageBitmap(BitmapFactory.decodeFile(userImagePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.registration));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
    }
}
