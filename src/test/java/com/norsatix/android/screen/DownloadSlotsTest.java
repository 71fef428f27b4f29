/*
 * Points four lessons' media at a local socket that accepts connections but never answers, so
 * their downloads hang in progress. It then taps every visible download button in the lesson list
 * and expects the latest toast to be the too-many-downloads message. After the socket closes, it
 * waits until no lesson is still in progress.
 */
package com.norsatix.android.screen;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norsatix.android.*;
import com.norsatix.android.activity.MainActivity;
import com.norsatix.android.manager.AudioDownloadManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.*;

public class DownloadSlotsTest extends AppTest {

    // Job 4: with three downloads held by a silent media host, a fourth list row says slots are full.
    @Test
    public void slotsFull() throws Exception {
        // Port 0 picks a free port, and a backlog of 10 lets connections queue without ever being
        // accepted, so each download stalls waiting for a reply.
        try (ServerSocket held = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            for (int id = 1; id <= 4; id++) {
                sServer.putLesson("{\"id\":" + id + ",\"title\":\"T\",\"media\":\"http://127.0.0.1:"
                        + held.getLocalPort() + "/" + id + ".wav\",\"tags\":\"Sales\",\"modified\":\"2026\"}");
            }
            loadContent();
            RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lessons_list);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its visible
            // rows; before layout, getChildCount is zero and nothing would be clicked.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View d = list.getChildAt(i).findViewById(R.id.download);
                if (d.getVisibility() == View.VISIBLE) {
                    d.performClick();
                }
            }
            assertEquals("Too many downloads in progress, please wait...", ShadowToast.getTextOfLatestToast());
        }
        waitFor(() -> app().getDBHelper().getAllLessons().getLessons().stream().noneMatch(
                l -> app().getAudioDownloadManager().lessonStatus(l) == AudioDownloadManager.Status.IN_PROGRESS));
    }
}
