/*
 * Background intent service whose handler only defers to the WakefulIntentService base and adds no
 * work of its own.
 */
package com.norsatix.android.service;

import android.content.Intent;

public class DataIntentService extends WakefulIntentService {

    private static final String TAG = "DataIntentService";

    public DataIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

    }
}
