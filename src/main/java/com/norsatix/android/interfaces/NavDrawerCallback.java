/*
 * Tells the drawer's host that a user logged in, with the name to show.
 */
package com.norsatix.android.interfaces;

public interface NavDrawerCallback {

    void onUserLoggedIn(String name);
}
