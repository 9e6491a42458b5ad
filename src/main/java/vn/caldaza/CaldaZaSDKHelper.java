/*
 * Sets up the SDK with an activity in three independent steps: it configures the shared
 * ImageLoader singleton once, saves the app key and server domains to shared preferences, and
 * picks and creates the SDK storage folder. Each step is a static method with no state of its own,
 * so callers can run them in any order.
 */
package vn.caldaza;

import android.app.Activity;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.SharedPreferenceUtils;
import vn.caldaza.utils.Utils;

public class CaldaZaSDKHelper {

	private static String TAG = CaldaZaSDKHelper.class.getSimpleName();
	/**
	 * The isInited guard makes repeat calls keep the first configuration. The memory cache size
	 * 1*1024*1024*2 works out to 2,097,152 bytes (2 MB), and the worker priority NORM_PRIORITY - 2
	 * is 5 - 2 = 3.
	 */
	public static void initImageLoader(Activity mActivity){
		
		Logger.i(TAG, "initImageLoader");
		ImageLoader imageLoader = ImageLoader.getInstance();

		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity).threadPriority(Thread.NORM_PRIORITY - 2)
			.memoryCacheSize(1*1024*1024*2 )
			.memoryCache(new WeakMemoryCache()) 
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.build();
			
			imageLoader.init(config);
		}
	}
	
	public static void sharedPreferencesConfig(Activity mActivity){
		Logger.i(TAG, "sharedPreferencesConfig");
		
		/**
		 * Store app_key and server domains in shared preferences
		 */
		try{
			// Any exception here, including one from Utils.getAppKey, is printed and the remaining
			// saves are skipped.
			SharedPreferenceUtils.saveStringValue(mActivity, "app_key", Utils.getAppKey(mActivity));
			SharedPreferenceUtils.saveStringValue(mActivity, "caldaza_domain", Constants.DOMAIN_NAME);
			SharedPreferenceUtils.saveStringValue(mActivity, "caldaza_base_url_domain", Constants.BASE_URL_DOMAIN);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void createStoragPath(Activity mActivity){

		Logger.i(TAG, "createStoragPath");
		/**
		 * Create the SDK storage folder, on external storage if mounted, else in the cache dir
		 */
		if (Environment.getExternalStorageState().equals("mounted")) {
	    	// The "mounted" literal is the value of Environment.MEDIA_MOUNTED. The result goes
	    	// into the global Constants.STORAGE_PATH, so later readers see whichever branch ran
	    	// last.
	    	Constants.STORAGE_PATH = Environment.getExternalStorageDirectory() + "/SDK";
				
			
		} else {
	    	Constants.STORAGE_PATH = mActivity.getCacheDir().getPath() + "/SDK";
		}
		
    	File file = new File(Constants.STORAGE_PATH);
		if(!file.exists()){
			// mkdir creates only the last folder level and returns false without throwing if it
			// fails.
			file.mkdir();
		}
	
	}
}
