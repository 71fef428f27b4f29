/*
 * Checks the launcher: the content it shows at start, where each drawer entry leads, and how the
 * rate dialog's buttons work and survive a recreate. A drawer entry either swaps a screen into the
 * container view or starts an activity, and the drawer test tells the two apart by whether an
 * activity was started. The rate test builds a new launcher each round, so the stored
 * ask-never-again pref decides whether the dialog shows.
 */
package com.norsatix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.norsatix.android.activity.*;
import com.norsatix.android.model.Topic;
import com.norsatix.android.screen.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTest {

    // Issue 7 job 1: lessons and topics at start; each drawer entry shows its screen or activity
    @Test
    public void drawerEntriesShowTheirScreensAndActivities() throws Exception {
        MainActivity a = ContentTest.start();
        assertEquals(8, ContentTest.list(a).getAdapter().getItemCount());
        ListView drawer = a.findViewById(R.id.drawer_list);
        FrameLayout container = a.findViewById(R.id.container);
        // One class per drawer entry, by position: five screens, then three topic entries, then
        // five activities.
        Class<?>[] expected = {LessonsListScreen.class, FavoritesListScreen.class,
                DownloadsListScreen.class, PurchasedListScreen.class, BEPMemberLoginScreen.class,
                TopicLessonsActivity.class, TopicLessonsActivity.class, TopicLessonsActivity.class,
                FontFamilyActivity.class, FontSizeActivity.class, FavoritesPositionActivity.class,
                AboutUsActivity.class, ContactUsActivity.class};
        assertEquals(expected.length, drawer.getCount());
        // getNextStartedActivity pops the started intent, so each round sees only what its own
        // click started. A null result means the entry showed a screen in the container.
        for (int i = expected.length - 1; i >= 0; i--) {
            drawer.performItemClick(null, i, i);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(expected[i], next == null ? container.getChildAt(0).getClass()
                    : Class.forName(next.getComponent().getClassName()));
            // Entries 5 to 7 are topics, and each one passes a Topic whose tag is the entry's
            // label.
            if (i >= 5 && i < 8) {
                assertEquals(drawer.getItemAtPosition(i), ((Topic) next.getSerializableExtra("argTopic")).getTag());
            }
        }
        // After all thirteen clicks the container holds a single screen, so showing a screen
        // replaces the one before it.
        assertEquals(1, container.getChildCount());
    }

    private static Dialog rateDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be one already dismissed in an earlier round, so only a dialog
        // that is showing counts. Null means this launcher showed none.
        return d != null && d.isShowing() ? d : null;
    }

    // Issue 7 job 5: rate dialog until "no thanks"; now and later just close it
    @Test
    public void rateDialogButtons() {
        // Issue 10: after a rotation exactly one rate dialog still shows
        MainActivity rotated = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // Counts only RateAppDialog fragments whose dialog is showing, and expects exactly one
        // after the recreate.
        assertEquals(1, rotated.getSupportFragmentManager().getFragments().stream().filter(
                f -> f instanceof RateAppDialog && ((RateAppDialog) f).getDialog().isShowing()).count());
        for (int button : new int[] {R.id.now, R.id.later, R.id.no_thanks}) {
            // Checked before each button, which proves that now and later leave the pref false and
            // only no thanks sets it.
            assertFalse(app().getPrefs().getAskNeverAgain());
            Dialog d = rateDialog();
            d.findViewById(button).performClick();
            waitFor(() -> !d.isShowing());
            if (button == R.id.now) {
                // Tapping now is expected to write a log entry under REVIEW_EXCEPTION_CODE.
                waitFor(() -> !ShadowLog.getLogsForTag("REVIEW_EXCEPTION_CODE").isEmpty());
            }
        }
        assertTrue(app().getPrefs().getAskNeverAgain());
        assertNull(rateDialog());
    }
}
