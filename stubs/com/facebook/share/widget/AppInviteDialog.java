/*
 * Imitates the invite dialog; canShow is fixed at true, unlike the SDK's device-dependent check.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.AppInviteContent;

/** Stand-in for Facebook's app invite dialog: opens the Facebook screen with the invite. */
public class AppInviteDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        activity.startActivity(new Intent(activity, FacebookActivity.class)
                .setAction("com.facebook.APP_INVITE")
                .putExtra("applink_url", content.getApplinkUrl())
                .putExtra("preview_image_url", content.getPreviewImageUrl()));
    }
}
