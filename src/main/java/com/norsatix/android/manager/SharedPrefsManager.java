/*
 * Wraps one private preferences file that holds the login state, the reader settings and the
 * content last-update stamp. Each getter reads one key with a fixed default. Each setter writes
 * its key at once through its own editor with apply() and returns this, so setters can be chained.
 * Every call in such a chain is still a separate write. Any instance opened on this file sees the
 * same values.
 */
package com.norsatix.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and login state, in one preferences file. Setters chain. */
public class SharedPrefsManager {

    /**
     * Renaming the file or any key below orphans the values already saved under the old name.
     */
    private static final String PREFS_NAME = "norsatix_prefs";

    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_MEMBERSHIP = "membership";
    private static final String KEY_EXPIRATION = "expiration";
    private static final String KEY_FONT_FAMILY = "font_family";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_ADD_AT_BOTTOM = "add_at_bottom";
    private static final String KEY_ASK_NEVER_AGAIN = "ask_never_again";
    private static final String KEY_LAST_UPDATE = "last_update";

    private final SharedPreferences mPrefs;

    public SharedPrefsManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return mPrefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public SharedPrefsManager setLoggedIn(boolean loggedIn) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        mPrefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
        return this;
    }

    public String getPrefUsername() {
        // Username, membership and expiration default to empty strings rather than null.
        return mPrefs.getString(KEY_USERNAME, "");
    }

    public SharedPrefsManager setPrefUsername(String username) {
        return putString(KEY_USERNAME, username);
    }

    public String getPrefMembership() {
        return mPrefs.getString(KEY_MEMBERSHIP, "");
    }

    public SharedPrefsManager setPrefMembership(String membership) {
        return putString(KEY_MEMBERSHIP, membership);
    }

    public String getPrefExpiration() {
        return mPrefs.getString(KEY_EXPIRATION, "");
    }

    public SharedPrefsManager setPrefExpiration(String expiration) {
        return putString(KEY_EXPIRATION, expiration);
    }

    public String getPrefFontFamily() {
        return mPrefs.getString(KEY_FONT_FAMILY, "roboto");
    }

    public SharedPrefsManager setPrefFontFamily(String fontFamily) {
        return putString(KEY_FONT_FAMILY, fontFamily);
    }

    /** An integer as a string, "14" by default. */
    public String getPrefFontSize() {
        return mPrefs.getString(KEY_FONT_SIZE, "14");
    }

    public SharedPrefsManager setPrefFontSize(String fontSize) {
        return putString(KEY_FONT_SIZE, fontSize);
    }

    public boolean getPrefAddAtBottom() {
        return mPrefs.getBoolean(KEY_ADD_AT_BOTTOM, false);
    }

    public SharedPrefsManager setPrefAddAtBottom(boolean addAtBottom) {
        mPrefs.edit().putBoolean(KEY_ADD_AT_BOTTOM, addAtBottom).apply();
        return this;
    }

    public boolean getAskNeverAgain() {
        return mPrefs.getBoolean(KEY_ASK_NEVER_AGAIN, false);
    }

    public SharedPrefsManager setAskNeverAgain(boolean askNeverAgain) {
        mPrefs.edit().putBoolean(KEY_ASK_NEVER_AGAIN, askNeverAgain).apply();
        return this;
    }

    /** The newest "modified" stamp received, "" before the first load. */
    public String getLastUpdate() {
        // ContentManager treats this empty default as "never loaded" and fetches every lesson.
        return mPrefs.getString(KEY_LAST_UPDATE, "");
    }

    public SharedPrefsManager setLastUpdate(String lastUpdate) {
        return putString(KEY_LAST_UPDATE, lastUpdate);
    }

    private SharedPrefsManager putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
        return this;
    }
}
