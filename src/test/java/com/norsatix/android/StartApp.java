/*
 * Builds one launcher, waits until it has content, and prints each drawer label and the name on
 * each laid-out lesson row.
 */
package com.norsatix.android;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsatix.android.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): creates BEPApp and the launcher against the stand-in server, lets
 * the content load and prints what the main screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        RecyclerView lessons = activity.findViewById(R.id.lessons_list);
        // Both conditions are needed, because once content loads the drawer gets its topic entries
        // and the list gets its lessons.
        waitFor(() -> drawer.getCount() > 10 && lessons.getAdapter().getItemCount() > 0);
        lessons.measure(0, 0);
        // Layout creates the row views. Only rows that fit within 1920 pixels become children, so
        // only those are printed.
        lessons.layout(0, 0, 1080, 1920);

        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("  " + drawer.getItemAtPosition(i));
        }
        System.out.println("Lessons:");
        for (int i = 0; i < lessons.getChildCount(); i++) {
            TextView name = lessons.getChildAt(i).findViewById(R.id.name);
            System.out.println("  " + name.getText());
        }
    }
}
