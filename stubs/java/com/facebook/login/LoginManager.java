// Stand-in for the Facebook SDK's LoginManager (the SDK is not served for this build):
// logging in signs in the one profile of stubs/facebook/facebook-profile.properties and
// reports it to the registered callback on the main thread; no login screen, no network.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                try {
                    AccessToken token = AccessToken.signIn();
                    AccessToken.setCurrentAccessToken(token);
                    target.onSuccess(new LoginResult(token));
                } catch (FacebookException e) {
                    target.onError(e);
                }
            }
        });
    }
}
