/*
 * Checks the downloads and purchased screens reached through MainScreens. Downloaded lessons are
 * listed and removed by a swipe. The purchased screen shows empty with its Restore button.
 * Restored purchases from TestPurchases either mark a lesson purchased or set the subscription
 * flag. Purchases start empty in every test because AppTest clears them after each one.
 */
package com.norsatix.android;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPurchases;
import com.norsatix.android.helper.ItemTouchHelperAdapter;
import com.norsatix.android.helper.SwipeToDeleteTouchHelperCallback;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;

import org.junit.Test;

public class DownloadsAndPurchasedTest extends MainScreens {

    /**
     * Waits until the adapter holds the expected number of rows before laying out the list, since
     * the rows may be filled after the screen opens.
     */
    private RecyclerView loaded(View screen, int count) {
        RecyclerView rv = screen.findViewById(R.id.lessons_list);
        waitFor(() -> rv.getAdapter().getItemCount() == count);
        return list(rv);
    }

    private View restore() {
        View screen = screen(3);
        screen.findViewById(R.id.restore).performClick();
        // A condition that is true at once makes waitFor idle the main looper exactly once,
        // running whatever the restore click posted.
        waitFor(() -> true);
        return screen;
    }

    @Test // 5.3: downloaded lessons listed, else empty text; a left swipe deletes media and row
    public void downloadsListAndSwipeDeletes() {
        assertEquals(VISIBLE, screen(2).findViewById(R.id.empty).getVisibility());
        AudioDownloadManager downloads = app().getAudioDownloadManager();
        Lesson cold = lesson(1);
        Lesson pitch = lesson(2);
        downloads.downloadFile(app(), cold);
        downloads.downloadFile(app(), pitch);
        // Downloads finish asynchronously, so the test polls until both lessons report downloaded.
        waitFor(() -> downloads.lessonDownloaded(cold) && downloads.lessonDownloaded(pitch));
        screen(0);
        RecyclerView rv = loaded(screen(2), 2);
        assertEquals(GONE, mMain.findViewById(R.id.empty).getVisibility());
        assertEquals("The Elevator Pitch", text(row(rv, 1), R.id.name));

        // onSwiped is called directly with LEFT on row 1 instead of simulating a drag.
        new SwipeToDeleteTouchHelperCallback((ItemTouchHelperAdapter) rv.getAdapter(), mMain)
                .onSwiped(rv.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        list(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Cold Calling Basics", text(row(rv, 0), R.id.name));
        // Only the swiped lesson's media is removed; the other download stays.
        assertEquals(AudioDownloadManager.Status.NOT_DOWNLOADED, downloads.lessonStatus(pitch));
        assertTrue(downloads.lessonDownloaded(cold));
    }

    @Test // 5.4: empty text with Restore; restoring an empty history changes nothing
    public void purchasedEmptyAndRestoreWithoutPurchases() {
        View screen = restore();
        assertEquals(VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals(VISIBLE, screen.findViewById(R.id.restore).getVisibility());
        assertEquals(0, app().getDBHelper().getPurchasedLessons().getLessons().size());
    }

    @Test // 5.4: a restored lesson purchase is stored and listed, also on the next start
    public void restoreListsPurchasedLesson() {
        // This in-app SKU is expected to match lesson 2's name, the store SKU, so restoring marks
        // that lesson purchased.
        TestPurchases.add("lesson_elevator_pitch", BillingClient.SkuType.INAPP);
        RecyclerView rv = loaded(restore(), 1);
        assertEquals("The Elevator Pitch", text(row(rv, 0), R.id.name));
        assertTrue(lesson(2).isPurchased());
        // The listing is checked again with mMain cleared, so the purchase must still show beyond
        // the screen used above.
        mMain = null;
        View screen = screen(3);
        rv = loaded(screen, 1);
        assertEquals(GONE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals("The Elevator Pitch", text(row(rv, 0), R.id.name));
    }

    @Test // 5.4: a restored monthly subscription opens paid transcripts in LessonActivity
    public void restoreSubscriptionUnlocksPaidLesson() {
        TestPurchases.add("subscription_monthly", BillingClient.SkuType.SUBS);
        // The flag starts false, and restore sets it from the subscription purchase.
        assertFalse(app().getContentManager().isValidSubscription());
        restore();
        assertTrue(app().getContentManager().isValidSubscription());
        // Purchases are cleared before the lesson opens, so the transcript toggle depends on the
        // flag set during restore.
        TestPurchases.clear();
        assertEquals("Show Transcript", text(lessonActivity(4).getWindow().getDecorView(), R.id.toggle_transcript));
    }
}
