package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's callback manager: hands the result of the Facebook sign-in
 * screen (request code 64206) to the registered login callback. RESULT_OK with an "access_token"
 * extra is a success, an "error" extra an error, anything else a cancel.
 */
public interface CallbackManager {
    int LOGIN_REQUEST_CODE = 64206;

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private FacebookCallback<LoginResult> loginCallback;

        public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
            loginCallback = callback;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
                return false;
            }
            String error = data == null ? null : data.getStringExtra("error");
            String token = data == null ? null : data.getStringExtra("access_token");
            if (error != null) {
                loginCallback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK && token != null) {
                loginCallback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                loginCallback.onCancel();
            }
            return true;
        }
    }
}
