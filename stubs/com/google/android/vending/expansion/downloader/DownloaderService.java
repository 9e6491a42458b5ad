package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for Google Play's expansion-file download service. A download begins with the Google
 * Play licence check, which needs Google's licence server: here that check always refuses, so the
 * state becomes STATE_FAILED_UNLICENSED and nothing is downloaded. The check runs when the service
 * is created, and again on each start and continue request; the connected client hears the state.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private Messenger client;
    private int state;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
                notifyClient();
            } else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD) {
                Log.i(TAG, "requestContinueDownload");
                checkLicence();
            }
        }
    });

    /** The app's Google Play licensing public key. */
    public abstract String getPublicKey();

    /** The salt of the app's licence cache. */
    public abstract byte[] getSALT();

    /** The receiver that restarts the service when a retry alarm fires. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public void onCreate() {
        super.onCreate();
        checkLicence();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * The public key and salt are never read, so no licence server is asked.
     */
    private void checkLicence() {
        Log.i(TAG, "licence check refused for " + getPackageName());
        state = IDownloaderClient.STATE_FAILED_UNLICENSED;
        notifyClient();
    }

    private void notifyClient() {
        if (client == null || state == 0) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
