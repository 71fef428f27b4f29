/*
 * Subclasses Application with no overrides, so every default Application lifecycle behaviour stays
 * unchanged.
 */
package com.norsatix.android;

import android.app.Application;

public class MyApplication extends Application {

}
