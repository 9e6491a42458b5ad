package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Facebook's sign-in and dialog screen. No Facebook account can be reached here, so
 * the screen closes at once as cancelled.
 */
public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes cancelled at once, unlike Facebook's screen.
        setResult(RESULT_CANCELED);
        finish();
    }
}
