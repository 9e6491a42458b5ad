package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Stand-in for the downloader service's remote interface, as seen by the client. */
public interface IDownloaderService {

    void requestContinueDownload();

    void onClientUpdated(Messenger clientMessenger);
}
