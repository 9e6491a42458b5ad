/*
 * Imitates Facebook's LoginManager; logOut here only writes a log line, whereas the SDK's logOut
 * clears the current access token.
 */
package com.facebook.login;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for Facebook's login manager: sign-in opens the Facebook screen for result (request
 * code 64206), whose answer reaches the registered callback through CallbackManager.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(fragment.getActivity(), FacebookActivity.class);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        fragment.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        Log.i("LoginManager", "logOut");
    }
}
