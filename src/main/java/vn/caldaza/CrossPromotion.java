/*
 * Fetches one ad campaign from the server, keeps it in static fields, and shows its banner as a
 * floating window added through WindowManager. The banner's image click removes it, reports the
 * click with a GET request and can open the campaign link, while its hide button swaps the banner
 * for a small show button that brings the banner back at the bottom. The static fields (activity,
 * loader, display options, campaign data and timer) are shared by every instance, but each
 * instance tracks its own current overlay in mPromotionView. CaldaZaSDKHelper.initImageLoader has
 * to run before a banner can be displayed.
 */
package vn.caldaza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.service.ResService;
import vn.caldaza.utils.DeviceUtils;
import vn.caldaza.utils.DoGetTask;
import vn.caldaza.utils.DoPostTask;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.MyTaskParams;
import vn.caldaza.utils.Utils;

public class CrossPromotion {
	private static String TAG = CrossPromotion.class.getSimpleName();

	// Display time. unit is second.
	private static int display_time = 0;

	/**
	 * The timer and its task are static, so stopServiceTime cancels whichever timer was started
	 * last, from any instance.
	 */
	private static TimerTask mTask;
	private static Timer mTimer;
	/**
	 * Each new instance replaces this static activity for all instances.
	 */
	private static FragmentActivity fragmentActivity;
	private static ImageLoader imageLoader;

	/**
	 * This holds the overlay currently added to the window manager, or null when none is shown. It
	 * is the only handle removePromotionView can use to take the window down.
	 */
	View mPromotionView;
	LayoutInflater inflater;
	private static DisplayImageOptions options;

	private static String link = null;
	private static String banner_id = null;
	private static String user_id = null;

	private static String banner_url = null;
	private static boolean open_in_app = false;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public CrossPromotion(FragmentActivity _activity) {
		Logger.i(TAG, "CrossPromotion");
		fragmentActivity = _activity;
	}

	/**
	 * The banner is shown only when the server reply passes isShowCompaingn. init has to come
	 * before showPromotion so that imageLoader and options are set.
	 */
	public void showCrossPmotion(boolean isShow) {
		if (isShowCompaingn()) {
			init();
			showPromotion(Gravity.BOTTOM);
		}
	}

	/**
	 * The method posts to the campaigns endpoint and blocks on task.get() until the reply arrives.
	 * On interruption or an execution failure, jsonStr stays the ResService created before the
	 * request.
	 */
	protected boolean isShowCompaingn() {
		Log.d(TAG, "#####################isShowCompaingn: befor load data from server");

		Log.d(TAG, "banner_url: " + banner_url);
		Log.d(TAG, "display_time: " + display_time);
		Log.d(TAG, "link: " + link);
		Log.d(TAG, "open_in_app: " + open_in_app);
		Log.d(TAG, "banner_id: " + banner_id);

		int code = 0;
		try {
			ResService jsonStr = new ResService();
			String urlClient = Utils.getBaseDomain(fragmentActivity)+"/ads/campaigns/view.json";
			
			try {
				DoPostTask task = new DoPostTask(fragmentActivity);
				MyTaskParams params = new MyTaskParams(urlClient, null);
				task.execute(params);
				jsonStr = task.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			
			Log.d(TAG, "jsonStr from server: " + jsonStr.getResponseBody());

			if (!Utils.isEmptyString(jsonStr.getResponseBody())) {
				JSONObject jsonObject = new JSONObject(jsonStr.getResponseBody());
				code = Integer.parseInt(jsonObject.getString("code"));

				if (code == 1) {
					// Only the first campaign in "data" is used; an empty array throws
					// JSONException, which is caught below and leaves the fields unchanged but
					// the code at 0.
					JSONObject jsonData = jsonObject.getJSONArray("data").getJSONObject(0);
					if (jsonData != null) {
						banner_url = jsonData.getString("banner");
						display_time = Integer.parseInt(jsonData.getString("display_time"));
						link = jsonData.getString("link");
						banner_id = jsonData.getString("id");
						open_in_app = jsonData.getBoolean("open_in_app");
					}
				}

				Log.d(TAG, "#####################isShowCompaingn: after load data from server");

				Log.d(TAG, "code: " + code);
				Log.d(TAG, "banner_url: " + banner_url);
				Log.d(TAG, "display_time: " + display_time);
				Log.d(TAG, "link: " + link);
				Log.d(TAG, "open_in_app: " + open_in_app);
				Log.d(TAG, "banner_id: " + banner_id);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			code = 0;
		}

		// Campaign fields are static and keep values from an earlier successful call; a reply
		// that could not be read to the end leaves the code at 0, so the old banner is not shown.
		if (code == 1 && banner_url != null && display_time != 0 && banner_id != null) {
			return true;
		} else {
			return false;
		}
	}

	public void onDismiss() {
		Logger.i(TAG, "onDismiss promotion");
		removePromotionView();
	}

	/**
	 * The null check makes repeated calls do nothing, and clearing the field afterwards keeps a
	 * removed view from being removed a second time.
	 */
	private void removePromotionView() {
		Logger.i(TAG, "removePromotionView");
		if (mPromotionView != null) {
			WindowManager mWindowManager = (WindowManager) fragmentActivity.getSystemService(Context.WINDOW_SERVICE);

			Logger.i(TAG, "removePromotionView::removeView");
			mWindowManager.removeView(mPromotionView);

			mPromotionView = null;
		}

	}

	/**
	 * This builds the same kind of window as showPromotion, but with only the show button
	 * (btn_show) drawn over a translucent black background. It overwrites mPromotionView, so any
	 * view still shown at that moment can no longer be removed through this instance.
	 */
	public void displayBtnShow(int promotionGravity) {
		Logger.i(TAG, "displayBtnShow");
		LayoutInflater inflater = LayoutInflater.from(fragmentActivity);

		mPromotionView = inflater.inflate(R.layout.layout_promotion, null);

		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// The vertical gravity is OR-ed with CENTER_HORIZONTAL. A TOP window is pushed down by 25
		// units times the device scale, so a scale of 2.0 gives 50 pixels.
		layoutParams.gravity = promotionGravity | Gravity.CENTER_HORIZONTAL;
		layoutParams.x = 0;
		if (promotionGravity == Gravity.TOP) {
			layoutParams.y = (int) (25 * DeviceUtils.getScaleFloat(fragmentActivity));
		} else {
			layoutParams.y = 0;
		}

		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		if (promotionGravity == Gravity.TOP) {
			layoutParams.windowAnimations = R.style.PromotionAnimationTop;
		} else if (promotionGravity == Gravity.BOTTOM) {
			layoutParams.windowAnimations = R.style.PromotionAnimationBottom;
		}

		// FLAG_NOT_TOUCH_MODAL lets touches outside this small window reach the activity behind
		// it, and FLAG_LAYOUT_IN_SCREEN places the window within the whole screen.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		final WindowManager mWindowManager = (WindowManager) fragmentActivity.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mPromotionView, layoutParams);

		ImageView btnHide = (ImageView) mPromotionView.findViewById(R.id.btnClose);
		btnHide.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.btn_show));
		btnHide.setBackgroundColor(Color.argb(120, 0, 0, 0));
		btnHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					removePromotionView();
					// The banner always comes back at the bottom, whatever gravity the button was
					// shown with.
					showPromotion(Gravity.BOTTOM);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * This adds the banner window and then hands banner_url to the image loader, using the options
	 * and the first-display fade listener.
	 */
	public void showPromotion(final int promotionGravity) {
		Logger.i(TAG, "showPromotion:" + promotionGravity);
		LayoutInflater inflater = LayoutInflater.from(fragmentActivity);

		mPromotionView = inflater.inflate(R.layout.layout_promotion, null);

		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = promotionGravity | Gravity.CENTER_HORIZONTAL;
		layoutParams.x = 0;
		if (promotionGravity == Gravity.TOP) {
			layoutParams.y = (int) (25 * DeviceUtils.getScaleFloat(fragmentActivity));
		} else {
			layoutParams.y = 0;
		}

		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		if (promotionGravity == Gravity.TOP) {
			layoutParams.windowAnimations = R.style.PromotionAnimationTop;
		} else if (promotionGravity == Gravity.BOTTOM) {
			layoutParams.windowAnimations = R.style.PromotionAnimationBottom;
		}

		layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		final WindowManager mWindowManager = (WindowManager) fragmentActivity.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mPromotionView, layoutParams);

		Logger.i(TAG, "showImg");

		ImageView imgshow = (ImageView) mPromotionView.findViewById(R.id.imageView);

		ImageView btnHide = (ImageView) mPromotionView.findViewById(R.id.btnClose);
		btnHide.setImageDrawable(fragmentActivity.getResources().getDrawable(R.drawable.btn_hide));
		btnHide.setBackgroundColor(Color.argb(120, 0, 0, 0));

		// imageLoader and options are static fields set in init, so this line relies on init
		// having run first.
		imageLoader.displayImage(banner_url, imgshow, options, animateFirstListener);

		imgshow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Logger.i(TAG, "link:click");
					// The banner is removed before the click is reported. logClickLinkADS waits on
					// its request, so the window is already gone while the call blocks.
					removePromotionView();
					if (banner_id != null) {
						logClickLinkADS(banner_id, user_id);
					}
					// The link opens with ACTION_VIEW only when open_in_app is true, so a campaign
					// with a link but open_in_app false gets its click logged and nothing else.
					if (link != null && open_in_app) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						fragmentActivity.startActivity(intent);
					}

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});

		btnHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Logger.i(TAG, "btnHide: click");
					removePromotionView();
					stopServiceTime();
					// onClick already runs on the UI thread, so runOnUiThread runs displayBtnShow
					// right away rather than queuing it.
					fragmentActivity.runOnUiThread(new Runnable() {
						public void run() {
							displayBtnShow(promotionGravity);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * This schedules displayBtnShow with no delay and then repeats it every display_time seconds;
	 * for example, 5 becomes a period of 5000 ms. Timer.schedule throws IllegalArgumentException
	 * if that period is not positive.
	 */
	protected void startServiceTime(final int display_time, final int promotionGravity, final WindowManager mWindowManager) {
		Logger.i(TAG, "startServiceTime");

		mTimer = new Timer();
		mTask = new TimerTask() {

			@Override
			public void run() {
				fragmentActivity.runOnUiThread(new Runnable() {
					public void run() {
						displayBtnShow(promotionGravity);
					}
				});

			}

		};

		mTimer.schedule(mTask, 0, display_time * 1000);
	}

	protected void stopServiceTime() {
		Logger.i(TAG, "stopServiceTime");
		if (mTask != null && mTimer != null) {
			Logger.i(TAG, "stopServiceTime----cancel");
			// The task and the timer are both cancelled and their fields cleared, so a second call
			// finds them null and does nothing.
			mTask.cancel();
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			mTask = null;
		}
	}

	/**
	 * The request URL has the form base + "/ads/campaigns/click/" + banner_id + "/" + user_id +
	 * ".json"; banner_id "7" gives ".../click/7/<user_id>.json". The call waits for the GET to
	 * finish and only logs the response body.
	 */
	protected void logClickLinkADS(String banner_id, String user_id) {

		Logger.i(TAG, "sendCallBack --logClickLinkADS:");

		String urlClient = Utils.getBaseDomain(fragmentActivity)+"/ads/campaigns/click/"+ banner_id +"/"+ user_id +".json";

		try {
			DoGetTask task = new DoGetTask(fragmentActivity);
			
			String[] params = {urlClient};
			task.execute(params);
			ResService jsonResult = task.get();
			Logger.i(TAG, "sendCallBack --onSuccess:" + jsonResult.getResponseBody());

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This listener fades in a banner only the first time its URI finishes loading, and records
	 * that image's size in w and h.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * The list is static and synchronized, so every listener instance shares the set of URIs
		 * already shown, and it is never cleared.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		static int w = 0;
		static int h = 0;

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				Logger.i(TAG, "onLoadingComplete");
				ImageView imageView = (ImageView) view;

				// This log prints the size from the previous first display, because w and h are
				// updated only inside the branch below.
				Logger.i(TAG, "getWidth::getHeight:" + w + "x" + h);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					w = loadedImage.getWidth();
					h = loadedImage.getHeight();
					Logger.i(TAG, "firstDisplay---getWidth::getHeight:" + w + "x" + h);

					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Must run before showPromotion, which uses imageLoader and options. ImageLoader.getInstance
	 * needs init from CaldaZaSDKHelper.initImageLoader before it can display images.
	 */
	private void init() {

		Logger.i(TAG, "showPromotion: init");
		imageLoader = ImageLoader.getInstance();

		// An empty URI shows ic_empty, a failed load shows ic_error, and loaded images are cached
		// both in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.build();
	}

	@SuppressLint("NewApi")
	private static void setScreenSize(int widthImg, int heightImg) {
		Logger.i(TAG, "setScreenSize");
		boolean is_landscape = true;

		int widthScreen = 0;
		int heightScreen = 0;

		try {
			Logger.i(TAG, "check Size device");
			Point size = new Point();
			WindowManager w = fragmentActivity.getWindowManager();

			// Display.getSize is used on API level 11 (HONEYCOMB) and up; older devices read
			// getWidth and getHeight. Width equal to height counts as portrait.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				w.getDefaultDisplay().getSize(size);
				widthScreen = size.x;
				heightScreen = size.y;

				if (widthScreen > heightScreen) {
					is_landscape = true;
				} else {
					is_landscape = false;
				}

			} else {
				Display d = w.getDefaultDisplay();
				widthScreen = d.getWidth();
				heightScreen = d.getHeight();

				if (widthScreen > heightScreen) {
					is_landscape = true;
				} else {
					is_landscape = false;
				}
			}

		} catch (Exception e1) {
			Logger.e("cross promotion", e1.getMessage());
		}
		Logger.i(TAG, "is_landscape:" + is_landscape);
		Logger.i(TAG, "widthScreen:" + widthScreen);
		Logger.i(TAG, "heightScreen:" + heightScreen);

		Logger.i(TAG, "widthImg:" + widthImg);
		Logger.i(TAG, "heightImg:" + heightImg);

		// The activity's layout has to contain R.id.ads, or layout is null and the next line
		// throws.
		final LinearLayout layout = (LinearLayout) fragmentActivity.findViewById(R.id.ads);

		ViewTreeObserver observer = layout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int layoutHeight = layout.getHeight();
				int layoutWidth = layout.getWidth();

				Logger.i(TAG, "cross promotion a:" + layoutHeight);
				Logger.i(TAG, "cross promotion b:" + layoutWidth);

				// The listener removes itself after its first callback, so the size is logged only
				// once.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

	}

}
