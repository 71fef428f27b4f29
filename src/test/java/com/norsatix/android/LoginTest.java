/*
 * Tests the member login screen, which is drawer entry 4, against the server behind sServer, where
 * members are registered before each test. The login helper fills both fields, taps login and
 * waits until either a toast appears or the prefs report a login, so each test reads the outcome
 * only after the request has returned. The server's recorded requests show which credentials were
 * sent and whether a restart checks access again. Entry 4's label reads "Login" when logged out
 * and the member's full name when logged in.
 */
package com.norsatix.android;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.norsatix.android.activity.LessonActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginTest extends MainScreens {

    /**
     * One member has access and membership details. The other has no access, with a null
     * membership and expiry.
     */
    @Before
    public void addMembers() {
        sServer.addMember("jane", "secret", "Jane Doe", true, "Gold Membership", "2027-12-31");
        sServer.addMember("sam", "pw", "Sam Smith", false, null, null);
    }

    private View login(String user, String pass) {
        View screen = screen(4);
        ((EditText) screen.findViewById(R.id.user)).setText(user);
        ((EditText) screen.findViewById(R.id.pass)).setText(pass);
        // Clearing earlier toasts means the wait below ends only on a toast from this attempt.
        ShadowToast.reset();
        screen.findViewById(R.id.login).performClick();
        // Either outcome ends the wait: a refused login shows a toast, and an accepted one sets
        // the logged-in pref.
        waitFor(() -> ShadowToast.shownToastCount() > 0 || app().getPrefs().isLoggedIn());
        return screen;
    }

    private static long checks() {
        // Counts the recorded requests whose text contains check-access.
        return sServer.requests().stream().filter(r -> r.contains("check-access")).count();
    }

    @Test // 6.1: wrong, unknown or empty credentials are refused with a toast; the form stays
    public void wrongCredentialsRefused() {
        String[][] tries = {{"jane", "wrong"}, {"bob", "secret"}, {"", ""}};
        for (String[] t : tries) {
            View screen = login(t[0], t[1]);
            assertEquals("Incorrect Username or Password", ShadowToast.getTextOfLatestToast());
            assertEquals(VISIBLE, screen.findViewById(R.id.login_container).getVisibility());
            assertEquals("Login", drawerLabel());
            List<String> requests = sServer.requests();
            // Even the empty pair is sent, so that request ends in "&login=&pass=".
            assertTrue(requests.get(requests.size() - 1).endsWith("&login=" + t[0] + "&pass=" + t[1]));
        }
        assertFalse(app().getPrefs().isLoggedIn());
    }

    @Test // 6.2: a member without access is told so and not logged in
    public void memberWithoutAccessRefused() {
        View screen = login("sam", "pw");
        assertEquals("You do not have a valid membership.", ShadowToast.getTextOfLatestToast());
        assertFalse(app().getPrefs().isLoggedIn());
        assertEquals(VISIBLE, screen.findViewById(R.id.login_container).getVisibility());
        assertEquals("Login", drawerLabel());
    }

    @Test // 6.3: a member with access logs in, stays logged in on the next start, and logs out
    public void memberLogsInAndOut() {
        View screen = login("jane", "secret");
        assertEquals(GONE, screen.findViewById(R.id.login_container).getVisibility());
        assertEquals("Username: Jane Doe", text(screen, R.id.logged_in_as));
        assertEquals("Membership: Gold Membership", text(screen, R.id.membership));
        assertEquals("Expires: 2027-12-31", text(screen, R.id.expiration));
        assertEquals("Jane Doe", drawerLabel());

        // Clearing mMain makes screen() build a fresh launcher, as on the next app start, so the
        // login must be restored from the prefs.
        long checks = checks();
        mMain = null;
        screen = screen(4);
        assertEquals("Username: Jane Doe", text(screen, R.id.logged_in_as));
        assertEquals(VISIBLE, screen.findViewById(R.id.logout_container).getVisibility());
        assertEquals("Jane Doe", drawerLabel());
        // The count of access checks is unchanged, so restoring the login made no new check-access
        // request.
        assertEquals(checks, checks());

        // Logging out swaps the containers back, resets the drawer label and clears the logged-in
        // pref.
        screen.findViewById(R.id.logout).performClick();
        assertEquals(VISIBLE, screen.findViewById(R.id.login_container).getVisibility());
        assertEquals(GONE, screen.findViewById(R.id.logout_container).getVisibility());
        assertEquals("Login", drawerLabel());
        assertFalse(app().getPrefs().isLoggedIn());
    }

    @Test // 6.4: each clear button empties its own field
    public void clearButtonsEmptyFields() {
        View screen = screen(4);
        ((EditText) screen.findViewById(R.id.user)).setText("jane");
        ((EditText) screen.findViewById(R.id.pass)).setText("secret");
        screen.findViewById(R.id.clear_username).performClick();
        assertEquals("", text(screen, R.id.user));
        assertEquals("secret", text(screen, R.id.pass));
        screen.findViewById(R.id.clear_password).performClick();
        assertEquals("", text(screen, R.id.pass));
    }

    @Test // 6.5: a logged-in member reads a paid lesson's transcript; a guest is asked to buy it
    public void loggedInMemberTogglesPaidTranscript() {
        // Builds the launcher, which sets ask-never-again and loads the content, before any lesson
        // screen is opened.
        screen(4);
        // Opened while no one is logged in.
        View guest = lessonActivity(2).getWindow().getDecorView();
        assertEquals("Purchase this lesson", text(guest, R.id.toggle_transcript));
        login("jane", "secret");
        // A new activity is built after logging in, so it reads the logged-in state when it is
        // created.
        LessonActivity activity = lessonActivity(2);
        View button = activity.findViewById(R.id.toggle_transcript);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("Show Transcript", text(button, R.id.toggle_transcript));
        button.performClick();
        assertEquals("Show Summary", text(button, R.id.toggle_transcript));
        // The first tap loads the premium content into the WebView, and the second tap loads the
        // summary content again.
        assertEquals(lesson(2).getPremium_content(),
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        button.performClick();
        assertEquals("Show Transcript", text(button, R.id.toggle_transcript));
        assertEquals(lesson(2).getContent(),
                shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
