/*
 * Checks the favourites feature through the launcher's screens: hearts on lesson rows and in the
 * lesson player, the favourites screen's list and empty text, opening a row, and sort mode.
 * Favourites are read back from the app's database helper as ordered id lists, so each assertion
 * checks what is stored and also its order. Rows come from the list helper, which lays the
 * RecyclerView out first. list(rv) is called again after any change that should rebind or remove
 * rows.
 */
package com.norsatix.android;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsatix.android.activity.FavoritesPositionActivity;
import com.norsatix.android.activity.LessonActivity;
import com.norsatix.android.helper.ItemTouchHelperAdapter;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.screen.FavoritesListScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FavoritesTest extends MainScreens {

    /**
     * Keeps the helper's order, so comparing the result with asList also checks the order in which
     * favourites are stored.
     */
    private static List<Integer> ids(Lessons lessons) {
        List<Integer> ids = new ArrayList<>();
        for (Lesson l : lessons.getLessons()) {
            ids.add(l.getId());
        }
        return ids;
    }

    private static List<Integer> favorites() {
        return ids(app().getDBHelper().getFavoritedLessons());
    }

    /**
     * Reads the drawable resource the ImageView was created from, which tells the filled and empty
     * hearts apart.
     */
    private static int icon(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds the launcher through screen 0 before touching the database, marks each id as a
     * favourite in the given order, and only then opens screen 1 so that the favourites screen
     * loads them. New favourites go on top by default, so favoritesList(1, 2, 3) yields rows 3, 2,
     * 1.
     */
    private RecyclerView favoritesList(int... ids) {
        screen(0);
        for (int id : ids) {
            app().getDBHelper().toggleFavorite(lesson(id));
        }
        return list(screen(1));
    }

    @Test // 5.1: the heart of a row or of the player toggles; new favourites go on top, or at the bottom
    public void toggleFavoriteFromRowAndPlayer() {
        RecyclerView rv = list(screen(0));
        row(rv, 0).findViewById(R.id.favorite).performClick();
        row(rv, 1).findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.ic_favorite_filled, icon(row(rv, 1), R.id.favorite));
        // The hearts were tapped on row 0 and then row 1. The later one comes first because new
        // favourites go on top by default.
        assertEquals(asList(2, 1), favorites());

        // The switch turns on add-at-bottom, so lesson 4, favourited from the player, is appended
        // after 2 and 1.
        Robolectric.buildActivity(FavoritesPositionActivity.class).setup().get()
                .findViewById(R.id.switch_it).performClick();
        View player = lessonActivity(4).findViewById(R.id.audio_player);
        player.findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.ic_favorite_filled_large, icon(player, R.id.favorite));
        assertEquals(asList(2, 1, 4), favorites());

        // Unfavouriting row 0 and then lesson 4 from the player leaves only 2, and both hearts go
        // back to their empty icons.
        row(rv, 0).findViewById(R.id.favorite).performClick();
        player.findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.ic_favorite, icon(row(rv, 0), R.id.favorite));
        assertEquals(R.drawable.ic_favorite_large, icon(player, R.id.favorite));
        assertEquals(asList(2), favorites());
    }

    @Test // 5.2: empty text, then the favourites in order; the heart removes row and favourite
    public void listsFavoritesAndHeartRemoves() {
        // Asserted before any favourite exists.
        assertEquals(VISIBLE, screen(1).findViewById(R.id.empty).getVisibility());
        RecyclerView rv = favoritesList(3, 1, 5);
        // mMain is the launcher that screen() built, so this reads the empty text of the
        // favourites screen now shown.
        assertEquals(GONE, mMain.findViewById(R.id.empty).getVisibility());
        assertEquals(asList("Customer Personas", "Cold Calling Basics", "Telling Your Brand Story"),
                asList(text(row(rv, 0), R.id.name), text(row(rv, 1), R.id.name),
                        text(row(rv, 2), R.id.name)));
        // Removes the middle row. The stored list keeps the other two in their order, 5 before 3.
        row(rv, 1).findViewById(R.id.favorite).performClick();
        // list(rv) lays the list out again so the adapter count is read after the removal.
        assertEquals(2, list(rv).getAdapter().getItemCount());
        assertEquals(asList(5, 3), favorites());
    }

    @Test // 5.2: opening a favourite marks it read (favourites and main) and starts LessonActivity
    public void openingFavoriteMarksReadAndStartsLesson() {
        RecyclerView rv = favoritesList(2);
        // Lets three seconds of main-looper time pass before the row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        row(rv, 0).performClick();
        Lesson l = lesson(2);
        // A single tap sets both of lesson 2's read flags, the favourites one and the main one.
        assertTrue(l.isReadFromFavorites() && l.isReadFromMain());
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test // 5.2: sort mode shows handles, drags reorder, and leaving it stores the list
    public void sortModeReordersAndStores() {
        RecyclerView rv = favoritesList(1, 2, 3);
        // clickMenuItem goes through the activity's menu handling. The same call further down
        // leaves sort mode.
        shadowOf(mMain).clickMenuItem(R.id.action_sort);
        list(rv);
        assertEquals(VISIBLE, row(rv, 0).findViewById(R.id.handle).getVisibility());
        ItemTouchHelperAdapter adapter = (ItemTouchHelperAdapter) rv.getAdapter();
        // Rows start as 3, 2, 1. Moving 0 to 1 gives 2, 3, 1, and moving 1 to 2 gives 2, 1, 3.
        adapter.onItemMove(0, 1);
        adapter.onItemMove(1, 2);
        list(rv);
        // Removing row 1, which is lesson 1, while still in sort mode leaves 2, 3.
        row(rv, 1).findViewById(R.id.favorite).performClick();
        shadowOf(mMain).clickMenuItem(R.id.action_sort);
        list(rv);
        assertEquals(GONE, row(rv, 0).findViewById(R.id.handle).getVisibility());
        // The stored favourites are checked against the dragged order only after sort mode is
        // left, and the screen's adapter must hold the same list.
        assertEquals(asList(2, 3), favorites());
        assertEquals(favorites(), ids(((FavoritesListScreen) screen(1)).getAdapterLessons()));
    }
}
