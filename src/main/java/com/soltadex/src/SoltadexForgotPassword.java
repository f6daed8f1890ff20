package com.soltadex.src;

import com.soltadex.deeplinkin.R;

/**
 * Mails a link to reset a forgotten password to the account's e-mail address.
 */
public class SoltadexForgotPassword extends SoltadexForgotUsername {

    @Override
    protected int getTitleID() {
        return R.string.header_forgot_password;
    }

    @Override
    protected String getTask() {
        return "forgotPassword";
    }
}
