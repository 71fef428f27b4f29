/*
 * Exercises content loading and the main list against the test server: full and incremental loads
 * and their errors, paging of 120 lessons with read markers, pull-to-refresh messages, and search.
 * Helpers build MainActivity, force a layout so that RecyclerView rows exist, and collect Snackbar
 * texts from the view tree. Some tests edit lesson 8 on the server, and it is put back after each
 * one.
 */
package com.norsatix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.norsatix.android.activity.LessonActivity;
import com.norsatix.android.activity.MainActivity;
import com.norsatix.android.manager.ContentManager;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topics;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ContentTest extends AppTest {

    /**
     * Replaces lesson 8 on the server with the given modified stamp. A later stamp makes it the
     * one lesson an incremental load returns.
     */
    private static void putLesson8(String modified) {
        sServer.putLesson("{\"id\":8,\"name\":\"lesson_leading_change\",\"title\":\"Leading Change\","
                + "\"summary\":\"Help a team through a change.\",\"media\":\"\",\"price\":1.99,"
                + "\"tags\":\"Leadership,Marketing\",\"modified\":\"" + modified + "\"}");
    }

    @After
    public void restoreLesson8() {
        putLesson8("2026-06-05 09:15:00");
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = a.findViewById(R.id.drawer_list);
        waitFor(() -> drawer.getCount() > 10);
        return a;
    }

    static RecyclerView list(android.app.Activity a) {
        RecyclerView list = a.findViewById(R.id.lessons_list);
        // RecyclerView creates no child rows until it is measured and laid out; without this,
        // getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String firstTitle(RecyclerView list) {
        // Laid out again because an adapter change reaches the child views only on the next layout
        // pass.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString();
    }

    private static String snackbars(View v) {
        // Collects the text of every snackbar_text view in the tree, each followed by ";", so one
        // string can be searched for any message shown.
        String s = v.getId() == R.id.snackbar_text ? ((TextView) v).getText() + ";" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += snackbars(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    // Job 1: first load fetches all, later loads only what is newer; callbacks on main; errors
    @Test
    public void loadsAllThenOnlyNewerLessonsAndReportsErrors() {
        List<String> events = new ArrayList<>();
        ContentManager.Callback cb = new ContentManager.Callback() {
            public void onLessonsLoaded(Lessons l, boolean update) {
                // Each lesson event records the count, the update flag, DBHelper.isNewDataAdded
                // and whether it ran on the main thread.
                events.add(l.getLessons().size() + " " + update + " " + DBHelper.isNewDataAdded
                        + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
            public void onTopicsLoaded(Topics t) {
                events.add("topics " + t.getTopics().size());
            }
            public void onError(String e) {
                events.add("error");
            }
        };
        ContentManager content = app().getContentManager();
        content.registerCallback(cb);
        String lessons = "/api/lessons_jsonLOZ2017.php";
        Runnable load = () -> {
            int n = events.size();
            content.getLessonsFromRemoteWithoutProgressDialog();
            // Waits for a new lessons or error entry, not just the topics one.
            waitFor(() -> events.size() > n && !events.get(events.size() - 1).startsWith("topics"));
        };

        load.run();
        // First load: with no stamp there are 8 lessons with update false, and the full-list path
        // is requested without a query.
        assertEquals("[topics 3, 8 false true true]", events.toString());
        assertEquals(lessons, sServer.requests().get(sServer.requests().size() - 1));
        assertEquals(8, app().getDBHelper().getAllLessons().getLessons().size());

        events.clear();
        load.run();
        // Second load: the saved stamp is sent as modifiedsince and nothing is newer, so 0 lessons
        // come back with update true.
        assertEquals("[topics 3, 0 true false true]", events.toString());
        assertEquals(lessons + "?modifiedsince=2026-06-05 09:15:00",
                sServer.requests().get(sServer.requests().size() - 1));

        putLesson8("2030-01-01 00:00:00");
        load.run();
        // Lesson 8 now carries a later stamp, so exactly one lesson returns; the request still
        // uses the stamp saved by the first load.
        assertEquals("1 true true true", events.get(events.size() - 1));
        assertTrue(sServer.requests().get(sServer.requests().size() - 1).endsWith("2026-06-05 09:15:00"));

        sServer.setFailing(true);
        try {
            load.run();
        } finally {
            // finally keeps a failed wait from leaving the server failing for later tests.
            sServer.setFailing(false);
        }
        assertEquals("error", events.get(events.size() - 1));

        // The property is swapped only while this ApiClient is built, so only the offline manager
        // gets an address that cannot answer, and its load must end in onError.
        System.setProperty("norsatix.lessons.api", "http://127.0.0.1:1/");
        ContentManager offline = new ContentManager(new ApiClient(), app().getDBHelper(), app().getPrefs());
        System.setProperty("norsatix.lessons.api", sServer.baseUrl());
        offline.registerCallback(cb);
        events.clear();
        offline.getLessonsFromRemoteWithoutProgressDialog();
        waitFor(() -> events.contains("error"));
    }

    // Job 2: 120 lessons page 50/50/20 and stay put at the ends; the unread marker survives a reload
    @Test
    public void pagesLessonsAndKeepsOpenedOnesRead() {
        StringBuilder json = new StringBuilder("{\"lessons\":[");
        for (int i = 101; i <= 212; i++) {
            json.append(i > 101 ? "," : "").append("{\"id\":").append(i).append(",\"title\":\"Extra ").append(i).append("\"}");
        }
        // 112 lessons with ids 101 to 212 join the 8 from the server, 120 in all. Page 1 holds the
        // 8 plus Extra 101 to 142, page 2 starts at Extra 143, and page 3 holds the last 20 from
        // Extra 193.
        app().getDBHelper().storeLessons(new Gson().fromJson(json + "]}", Lessons.class));
        MainActivity a = start();
        RecyclerView list = list(a);
        View forward = a.findViewById(R.id.page_forward), back = a.findViewById(R.id.page_back);
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("Cold Calling Basics", firstTitle(list));
        forward.performClick();
        assertEquals("Extra 143", firstTitle(list));
        forward.performClick();
        assertEquals(20, list.getAdapter().getItemCount());
        // Forward on the last page keeps the same 20 rows, and three backs from page 3 stop at
        // page 1.
        forward.performClick();
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Extra 193", firstTitle(list));
        back.performClick();
        back.performClick();
        back.performClick();
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("Cold Calling Basics", firstTitle(list));

        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread_from_main).getVisibility());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        row.performClick();
        assertEquals(LessonActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The read flag reaches the database asynchronously, so the test polls for it.
        waitFor(() -> app().getDBHelper().getAllLessons().getLessons().get(0).isReadFromMain());

        // A fresh activity reads the flags back from storage: only the opened first row loses its
        // unread marker.
        RecyclerView again = list(start());
        assertEquals(View.INVISIBLE, again.getChildAt(0).findViewById(R.id.unread_from_main).getVisibility());
        assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.unread_from_main).getVisibility());
    }

    // Job 3: pull to refresh tells whether new lessons arrived
    @Test
    public void pullToRefreshReportsUpdatesOrUpToDate() {
        MainActivity a = start();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        // Read from the private mListener field so that onRefresh can be called without a touch
        // gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        View decor = a.getWindow().getDecorView();
        TextView notice = a.findViewById(R.id.pull_to_refresh_notice);
        pull.onRefresh();
        // No lesson is newer than the saved stamp, so the pull reports "up to date" and the notice
        // is hidden.
        waitFor(() -> snackbars(decor).contains("Lessons are already up to date"));
        assertFalse(snackbars(decor).contains("updated successfully"));
        assertEquals(View.GONE, notice.getVisibility());
        putLesson8("2030-01-01 00:00:00");
        pull.onRefresh();
        waitFor(() -> snackbars(decor).contains("Lessons are updated successfully"));

        // A failed pull stops the spinner and takes the notice away.
        sServer.setFailing(true);
        // Switched on first so that the later isRefreshing check proves the error path turned it
        // off.
        swipe.setRefreshing(true);
        pull.onRefresh();
        waitFor(() -> snackbars(decor).contains("An error occurred updating content"));
        sServer.setFailing(false);
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, notice.getVisibility());
    }

    // Job 4: the search bar lists matching lessons; closing it restores the list
    @Test
    public void searchListsMatchesAndCloseRestores() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_search);
        RecyclerView list = list(a);
        ((EditText) a.findViewById(R.id.search_term)).setText("the");
        // Filtering is polled for; "the" matches 5 of the 8 titles and "pitch" only one.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        ((EditText) a.findViewById(R.id.search_term)).setText("pitch");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("The Elevator Pitch", firstTitle(list));
        a.findViewById(R.id.close).performClick();
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.search_bar).getVisibility());
    }
}
