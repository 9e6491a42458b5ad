/*
 * Routes Facebook-related JSON commands either to direct intents or to headless fragments, all
 * using an activity held in a static field that the last constructor call sets. Page and group
 * links prefer the installed Facebook app's fb scheme and fall back to a web URL when the package
 * lookup throws. Group, request, invite, share and message commands wrap the raw JSON in a Bundle
 * under the key params and add a tagged fragment with no container, leaving that fragment to parse
 * it. The first three of these use the framework fragment manager and the last two use the support
 * one. updateView shows an app invite dialog.
 */
package vn.caldaza.javascript;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.fragments.FragmentGroupFB;
import vn.caldaza.fragments.FragmentInviteFB;
import vn.caldaza.fragments.FragmentMessageFB;
import vn.caldaza.fragments.FragmentRequestFB;
import vn.caldaza.fragments.FragmentShareFB;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

public class CmdFB {
	private static FragmentActivity activity;
	private static String TAG = CmdFB.class.getSimpleName();

	public CmdFB(FragmentActivity _activity) {
		activity = _activity;
	}

	public void mobOpenFanPage(String params) {
		Logger.i(TAG, "params:" + params);
		try {
			JSONObject obj = new JSONObject(params);
			String pageid = obj.getString("pageid");
			if (pageid != null && !pageid.isEmpty()) {
				Intent facebookIntent;
				try {
					// getPackageInfo throws when the package is not installed, and the catch below
					// then switches to the mobile web profile page; for page id 123 the app URI
					// ends in page/123.
					activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageid));
				} catch (Exception e) {
					facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + "m.facebook.com/profile.php?id=" + pageid));
				}
				activity.startActivity(facebookIntent);
			} else {
				// An empty page id shows a not-found toast instead of opening anything.
				Utils.toast(activity, activity.getResources().getString(R.string.fan_page_not_found));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public void mobGroupFB(String params) {
		FragmentGroupFB fragmentGroupFB = new FragmentGroupFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);
		fragmentGroupFB.setArguments(args);
		// Added without a container view, so the fragment has no UI slot and can later be found
		// only by this tag in the framework manager, not the support one.
		activity.getFragmentManager().beginTransaction().add(fragmentGroupFB, "TAG_FRAGMENT_GROUP_FB").commit();
	}

	@SuppressLint("NewApi")
	public void mobRequestFB(String params) {
		FragmentRequestFB fragmentRequestFB = new FragmentRequestFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);
		fragmentRequestFB.setArguments(args);
		activity.getFragmentManager().beginTransaction().add(fragmentRequestFB, "TAG_FRAGMENT_REQUEST_FB").commit();
	}

	@SuppressLint("NewApi")
	public void mobInviteFB(String params) {
		FragmentInviteFB fragmentInviteFB = new FragmentInviteFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);
		fragmentInviteFB.setArguments(args);
		Logger.i(TAG, "devlog1");
		activity.getFragmentManager().beginTransaction().add(fragmentInviteFB, "TAG_FRAGMENT_REQUEST_FB").commit();
	}

	@SuppressLint("NewApi")
	public void mobFacebookShare(String params) {
		FragmentShareFB fragmentShareFB = new FragmentShareFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);
		fragmentShareFB.setArguments(args);
		// Uses the support fragment manager, unlike the group, request and invite commands.
		activity.getSupportFragmentManager().beginTransaction().add(fragmentShareFB, "TAG_FRAGMENT_SHARE_FB").commit();
	}

	@SuppressLint("NewApi")
	public void mobFacebookMessage(String params) {
		FragmentMessageFB mFragmentMessageFB = new FragmentMessageFB();
		Logger.i(TAG, "Bundle params:" + params);
		Bundle args = new Bundle();
		args.putString("params", params);

		mFragmentMessageFB.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().add(mFragmentMessageFB, "TAG_FRAGMENT_MESSAGE_FB").commit();
	}

	public void mobOpenGroup(String params) {
		try {
			JSONObject obj = new JSONObject(params);
			String groupid = obj.getString("groupid");

			if (groupid != null && !groupid.isEmpty()) {
				Intent facebookIntent;
				try {
					// Same app-or-web choice as mobOpenFanPage: with the app installed the group
					// id goes into the fb group URI, otherwise into the Facebook web groups page.
					activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + groupid));
				} catch (Exception e) {
					facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + "facebook.com/groups/" + groupid));
				}
				activity.startActivity(facebookIntent);
			} else {
				Utils.toast(activity, activity.getResources().getString(R.string.group_page_not_found));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The activity argument shadows the static field, so the dialog is shown on the caller's
	 * activity. A null params string does nothing, and every exception, including JSON errors, is
	 * only printed.
	 */
	public void updateView(String params, FragmentActivity activity) {
		Logger.i("updateView", "update view");
		try {
			Logger.i(TAG, "updateView");
			if (params != null) {
				JSONObject obj = new JSONObject(params);
				String appLinkUrl = obj.getString("applinkurl");
				String previewImageUrl = obj.getString("previewimageurl");
				// Empty values fall back to a fixed link URL and a fixed preview image URL.
				if (appLinkUrl == null || appLinkUrl.isEmpty()) {
					appLinkUrl = "http://game.example/download";
				}
				if (previewImageUrl == null || previewImageUrl.isEmpty()) {
					previewImageUrl = "http://a5.mzstatic.com/us/r30/Purple5/v4/33/76/67/33766761-e726-46d7-9aa7-4cc8f3f8742f/icon175x175.jpeg";
				}
				// When canShow reports that the dialog is unavailable, no invite is shown and
				// nothing else happens.
				if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl).build();
					AppInviteDialog.show(activity, content);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
