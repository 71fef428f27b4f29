/*
 * Shared helpers for the screen tests. screen() builds one launcher per test, keeps it in mMain
 * and shows a drawer entry's screen. The other helpers lay out a lesson list, pick rows and texts,
 * find lessons by id and open a lesson's activity. A test sets mMain to null to make the next
 * screen() call build a new launcher.
 */
package com.norsatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsatix.android.activity.LessonActivity;
import com.norsatix.android.activity.MainActivity;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.service.AudioService;

import org.robolectric.Robolectric;

/** The launcher hosting the drawer's screens, for the screen tests. */
public abstract class MainScreens extends AppTest {

    /**
     * Null until the first screen() call. After that, every screen helper reads from this
     * launcher.
     */
    protected MainActivity mMain;

    /** Shows drawer entry i; builds the launcher first when mMain is null. */
    protected View screen(int i) {
        if (mMain == null) {
            // Set before the launcher is built so the rate dialog does not show over it.
            app().getPrefs().setAskNeverAgain(true);
            mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ListView drawer = mMain.findViewById(R.id.drawer_list);
        // The drawer has thirteen entries once the topics load, so a count above ten means the
        // topic entries are present.
        waitFor(() -> drawer.getCount() > 10);
        shadowOf(drawer).performItemClick(i);
        waitFor(() -> true);
        return ((ViewGroup) mMain.findViewById(R.id.container)).getChildAt(0);
    }

    protected String drawerLabel() {
        // Entry 4 is the login entry, and its label follows the login state.
        return (String) ((ListView) mMain.findViewById(R.id.drawer_list)).getItemAtPosition(4);
    }

    protected static RecyclerView list(View screen) {
        RecyclerView rv = screen.findViewById(R.id.lessons_list);
        rv.measure(0, 0);
        // Without a measure and a layout no view holders are bound, and row() would find none. The
        // 1080 by 1920 size decides which rows fit.
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    protected static View row(RecyclerView rv, int i) {
        // Only laid-out positions have a holder. Any other position gives null, and reading
        // itemView then throws a NullPointerException.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static Lesson lesson(int id) {
        for (Lesson l : app().getDBHelper().getAllLessons().getLessons()) {
            if (l.getId() == id) {
                return l;
            }
        }
        // An unknown id fails the test instead of returning null.
        throw new AssertionError("no lesson " + id);
    }

    /** A lesson's screen; AudioService does not bind, as no test plays audio. */
    protected static LessonActivity lessonActivity(int id) {
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), AudioService.class));
        return Robolectric.buildActivity(LessonActivity.class,
                LessonActivity.createIntent(app(), lesson(id))).setup().get();
    }
}
