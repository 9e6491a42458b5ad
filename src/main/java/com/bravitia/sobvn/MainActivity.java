/*
 * Hosts the game on a Cocos2d-x surface and forwards the lifecycle, activity-result, configuration
 * and back-key events it overrides to GameHelper. It also makes sure the main expansion file is
 * present before the download is marked done. At creation it checks the file on disk; if the file
 * is missing, it starts the downloader service and creates a client stub. That stub is connected
 * in onResume and disconnected in onStop. Once the service connects, download state changes either
 * mark the download done, trigger a limited number of retries, or are ignored, while byte counts
 * are passed on to GameHelper.
 */
package com.bravitia.sobvn;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.torratra.lib.GameHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity implements IDownloaderClient{
	
	private static final String LOG_TAG = "mainAct";

	private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    
    private static final float SMOOTHING_FACTOR = 0.005f;
	
    private boolean mCancelValidation;
	
	static {
        // Runs once, when the class is first initialised, so the native library is loaded before
        // any activity instance calls into it.
        System.loadLibrary("game");
    }
	
	/**
	 * Only one main file is required, and its version comes from GameHelper.obbVersion.
	 */
	private static final XAPKFile[] xAPKS = {
        new XAPKFile(
                true, // true signifies a main file
                GameHelper.obbVersion, // the version of the APK that the file was uploaded
                                      // against
                112215530L           // the length of the file in bytes
        )
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
       
        super.onCreate(savedInstanceState);
        GameHelper.onCreate(this);
        
        // Marks the download as done up front when the expansion file is already on disk;
        // otherwise starts the download, which reports back to this activity.
        if (expansionFilesDelivered()) {
        	GameHelper.setDownState(true);
        } else {
        	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        	// A stub is created only when the service reports that a download is needed; otherwise
        	// mDownloaderClientStub stays null, and the resume and stop hooks skip it.
        	if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, SampleDownloaderService.class) != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
        		initializeDownload();
        	}
        }
    }
	
	
	
	@Override
    protected void onStart() {
        super.onStart();
        GameHelper.onStart();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		GameHelper.onPause();
	}
	
	@Override
	protected void onResume() {
		// The stub exists only after initializeDownload, and connecting it here lets download
		// callbacks reach this activity while it is in the foreground.
		if (null != mDownloaderClientStub) {
			
			mDownloaderClientStub.connect(this);
			Log.e(LOG_TAG, "connect");
		}
		super.onResume();
		GameHelper.onResume();
	}
	
	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
			Log.e(LOG_TAG, "disconnect");
		}
		super.onStop();
		GameHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GameHelper.onDestroy();
	}
	
   
    @Override
	public Cocos2dxGLSurfaceView onCreateView() {
        // The chooser call below asks for 5-6-5 red, green and blue bits, no alpha, a 16-bit depth
        // buffer and an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
       
        return glSurfaceView;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GameHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		GameHelper.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
    	// A back-key press is handed to GameHelper.exit and reported as handled, so the superclass
    	// never processes it; all other keys go to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    		GameHelper.exit();
    		isExit = true;
    	} else {
    		isExit = super.onKeyDown(keyCode, event);
    	}
		return isExit;
	}
	 
    /**
     * Holds the fixed description of one expansion file: whether it is the main file, its version,
     * and its expected byte length.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    
    /*** Check existing Expansion Files **/
    boolean expansionFilesDelivered() {
        // Returns false at the first file that is absent or does not match its expected size, and
        // returns true only when every listed file passes.
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            Log.e(LOG_TAG, "goto here1" + Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion)));
            Log.e(LOG_TAG, fileName);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
				Log.e(LOG_TAG, "not exsit");
				return false;
			}
		}
        Log.e(LOG_TAG, "exsit");
        return true;
	}
    
    /***** Start Downloading files ******/
    private void initializeDownload() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
    }

	@Override
	public void onServiceConnected(Messenger m) {
		// Wraps the service's messenger in a proxy and sends it the stub's messenger, so the
		// service knows where to deliver state and progress callbacks.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	private int times = 0;
	@Override
	public void onDownloadStateChanged(int newState) {
		Log.e(LOG_TAG, "state change, " + newState);
		switch (newState) {
		
		case IDownloaderClient.STATE_COMPLETED:
			GameHelper.setDownState(true);
			break;
			
		case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
        	// The counter lives for the lifetime of this activity instance, so after five retries
        	// these four pause and failure states are only logged.
        	if(times<5) {
        		mRemoteService.requestContinueDownload();
            	times++;
        	}
            break;
			
		default:
			break;
		}
	}


	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		String speed = Helpers.getSpeedString(progress.mCurrentSpeed);
        String leftTime = Helpers.getTimeRemaining(progress.mTimeRemaining);
        // Multiplying before dividing keeps integer precision, so 250 bytes of 1000 gives 25000 /
        // 1000 = 25, shown as "25%".
        String fileTime = Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%";
        String curr = progress.mOverallProgress + "";
        String total = progress.mOverallTotal + "";
        Log.e(LOG_TAG, speed+"\n"+leftTime+"\n"+curr+"\n"+total);
        // GameHelper receives the raw downloaded and total byte counts as decimal strings rather
        // than the percentage.
        GameHelper.onProgress(curr, total);
	}
}
