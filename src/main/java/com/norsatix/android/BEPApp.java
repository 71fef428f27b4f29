/*
 * Application subclass that creates the app-wide services once, in onCreate, and exposes them
 * through the static getAPP() accessor. Other classes, such as ApiClient's User-Agent builder and
 * AppUtils, reach preferences and the package manager through that accessor. This means getAPP()
 * returns null until onCreate has run.
 */
package com.norsatix.android;

import android.app.Application;

import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.manager.ContentManager;
import com.norsatix.android.manager.SharedPrefsManager;
import com.onesignal.OneSignal;

public class BEPApp extends Application {

    private static final String TAG = BEPApp.class.getSimpleName();

    /**
     * volatile makes the instance set in onCreate visible to OkHttp and other background threads
     * that call getAPP().
     */
    private static volatile BEPApp sAPP;

    private ApiClient mApiClient;
    private ContentManager mContentManager;
    private SharedPrefsManager mPrefs;
    private AudioDownloadManager mAudioDownloadManager;
    private DBHelper mDBHelper;

    public static BEPApp getAPP() {
        return sAPP;
    }

    public ApiClient getApiClient() {
        return mApiClient;
    }

    public AudioDownloadManager getAudioDownloadManager() {
        return mAudioDownloadManager;
    }

    public ContentManager getContentManager() {
        return mContentManager;
    }

    public DBHelper getDBHelper() {
        return mDBHelper;
    }

    public SharedPrefsManager getPrefs() {
        return mPrefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any service is built, so code that reads getAPP() while being
        // constructed or run already finds this instance.
        sAPP = this;

        mApiClient = new ApiClient();
        mPrefs = new SharedPrefsManager(this);
        mAudioDownloadManager = new AudioDownloadManager(this);
        mDBHelper = new DBHelper(this);
        // Built last because it takes the client, database helper and prefs created just above.
        // Moving it earlier would pass it null references.
        mContentManager = new ContentManager(mApiClient, mDBHelper, mPrefs);

        OneSignal.initWithContext(this);
    }
}
