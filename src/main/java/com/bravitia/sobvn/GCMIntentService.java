package com.bravitia.sobvn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import vn.caldaza.gcm.CommonUtilities;
import vn.caldaza.gcm.ServerUtilities;
import vn.caldaza.utils.Logger;

/**
 * Description: class help to access GCM function
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Tag shared by every log line from this class and its static receiver.
     */
    private static final String TAG = "GCMIntentService";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static Context context;

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * Sets the static context that registerAtGCM, checkNotNull and gcmDestroy read; call this
     * constructor before those methods. It does not pass a sender id to the base class.
     */
    public GCMIntentService(Context context) {
        Logger.i(TAG, "SENDER_ID = " + SENDER_ID);
        GCMIntentService.context = context;
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Logger.i(TAG, "Device registered: regId = " + regId);
        ServerUtilities.register(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Logger.i(TAG, "Device unregistered");
        // The server flag separates a real unregistration from the one registerAtGCM triggers
        // itself after server registration fails.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, regId);
        } else {
            // This callback results from the call to unregister made
            // when the registration to the server failed.
            Logger.i(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Reads the "title" and "message" extras of the push and posts them as a notification after a
     * short vibration.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        makeVibration(context);

        Logger.d(TAG, "onMessage: " + intent);
        Bundle bundle = intent.getExtras();

        String title = bundle.getString("title");
        String message = bundle.getString("message");

        Logger.d(TAG, "title: " + title);
        Logger.d(TAG, "message: " + message);

        showNotification(context, title, message);
    }

    private static void makeVibration(Context context) {
        //Make vibration when push message to device
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(30);
    }

    /**
     * Always posts under id 1, so a new message replaces the previous notification instead of
     * stacking. Any exception while building or posting is printed and dropped.
     */
    private void showNotification(Context context, String title, String message) {
        Logger.d(TAG, "showNotification:");
        Logger.d(TAG, "title: " + title);
        Logger.d(TAG, "message: " + message);
        Class<?> mainClass = MainActivity.class;
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setWhen(System.currentTimeMillis())
                    .setContentText(message)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.icon_soben_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_soben_large))
                    .setAutoCancel(true).setTicker(title).setNumber(10).setDefaults(
                            Notification.DEFAULT_VIBRATE
                                    | Notification.DEFAULT_SOUND
                                    | Notification.DEFAULT_LIGHTS);

            Intent resultIntent = new Intent(this, mainClass);
            // The two flags are distinct bits, so adding them gives the same value as OR-ing them.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("title", title);
            resultIntent.putExtra("message", message);
            // Building the parent stack makes Back from the opened activity follow its declared
            // parent chain rather than leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(mainClass);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, overwriting its
            // extras with the latest title and message.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Logger.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    // Reference to the task used to register a device with the server.
    private static AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Registers with GCM if there is no registration id yet. Otherwise it registers with the app
     * server in the background if the server flag is not set. Requires the static context to be
     * set.
     */
    public void registerAtGCM() {

        checkNotNull("/Oauthv2/saveGCM.json", "SERVER_URL");
        checkNotNull(SENDER_ID, "SENDER_ID");

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(context);

        // Make sure the manifest permissions was properly set
        GCMRegistrar.checkManifest(context);

        // This receiver must be unregistered in gcmDestroy with the same context, or the
        // registration leaks.
        context.registerReceiver(mHandleMessageReceiver, new IntentFilter(
                CommonUtilities.DISPLAY_MESSAGE_ACTION));

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(context);
        Logger.i(TAG, "regId:" + regId);
        // Check if regid already presents
        if (regId.equals("")) {
            // Register with GCM
            Logger.i(TAG, "Automatically registers application on startup");
            GCMRegistrar.register(context, SENDER_ID);
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                // Skips registration.
                Logger.i(TAG, context.getResources()
                        .getString(R.string.already_registered)
                        + "\n");
            } else {

                // Try to register again, but not in the UI thread.
                // It's also necessary to cancel the thread onDestroy(),
                // hence the use of AsyncTask instead of a raw thread.
                final Context contextAsync = context;
                // Kept in a static field so gcmDestroy can cancel it while it is running.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered = ServerUtilities.register(contextAsync, regId);
                        // At this point all attempts to register with the app
                        // server failed, so we need to unregister the device
                        // from GCM - the app will try to register again when
                        // it is restarted. Note that GCM will send an
                        // unregistered callback upon completion, but
                        // GCMIntentService.onUnregistered() will ignore it.
                        if (!registered) {
                            GCMRegistrar.unregister(contextAsync);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Cleared on completion so gcmDestroy only cancels a task that is still
                        // pending.
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    /**
     * Receiving push messages
     */
    private static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            Logger.i(TAG, "onReceive:" + newMessage + "\n");
        }
    };

    /**
     * Builds its message from the static context, so that context must be set before any check can
     * fail.
     */
    private static void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(context.getResources().getString(
                    R.string.error_config, name));
        }
    }

    /**
     * Cancels pending server registration, detaches the receiver, then releases GCM registrar
     * resources. Only call this after registerAtGCM, since unregistering a receiver that was never
     * registered throws.
     */
    public void gcmDestroy() {
        // Cancel AsyncTask
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        // Unregister receiver
        context.unregisterReceiver(mHandleMessageReceiver);
        // Clear GCM
        GCMRegistrar.onDestroy(context.getApplicationContext());
    }
}
