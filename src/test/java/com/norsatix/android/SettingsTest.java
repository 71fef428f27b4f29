/*
 * Checks the settings activities: the font family and size pickers, the favourites position switch
 * and the contact rows. The pickers are built against values already stored in SharedPrefsManager.
 * The chosen values are then traced to the text size on About us and to the CSS a lesson page
 * injects. Each activity is built fresh, so a second build shows what it reads back from the
 * prefs.
 */
package com.norsatix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norsatix.android.activity.*;
import com.norsatix.android.manager.SharedPrefsManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.service.AudioService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {

    /**
     * A picker marks the chosen entry by giving its text the primary colour, and any other colour
     * counts as not chosen.
     */
    private static boolean highlighted(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor()
                == ContextCompat.getColor(a, R.color.colorPrimary);
    }

    // Job 2: font pickers show and store the choice; About us and the lesson page use it
    @Test
    public void fontChoicesAreStoredAndApplied() {
        SharedPrefsManager prefs = app().getPrefs();
        // The setters chain, so both values are stored before the pickers are built.
        prefs.setPrefFontFamily("georgia").setPrefFontSize("18");
        Activity family = Robolectric.buildActivity(FontFamilyActivity.class).setup().get();
        assertTrue(highlighted(family, R.id.georgia));
        assertFalse(highlighted(family, R.id.roboto));
        // Tapping stores the family at once and moves the highlight from georgia to times.
        family.findViewById(R.id.times).performClick();
        assertEquals("times", prefs.getPrefFontFamily());
        assertTrue(highlighted(family, R.id.times));
        assertFalse(highlighted(family, R.id.georgia));

        Activity size = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        assertTrue(highlighted(size, R.id.eighteen));
        size.findViewById(R.id.twenty_two).performClick();
        assertEquals("22", prefs.getPrefFontSize());
        assertTrue(highlighted(size, R.id.twenty_two));
        assertFalse(highlighted(size, R.id.eighteen));

        Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        TextView text = about.findViewById(R.id.about_us_two);
        // The 22 chosen in the size picker becomes pixels as 22 times scaledDensity, compared
        // within 0.01.
        assertEquals(22 * about.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);

        // Loads the lessons into the database helper before the fifth one, at index 4, is read.
        loadContent();
        Lesson lesson = app().getDBHelper().getAllLessons().getLessons().get(4);
        // Binding AudioService returns the binder of a set-up service, so the lesson page can bind
        // to it.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        Activity page = Robolectric.buildActivity(LessonActivity.class,
                LessonActivity.createIntent(RuntimeEnvironment.getApplication(), lesson)).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // Finishing the page makes the activity load a javascript: URL that carries the font CSS.
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:"));
        // The regex keeps only the text between atob(' and the next quote. Decoding that with
        // flags 0 gives the CSS, which must carry the chosen times and 22.
        String css = new String(Base64.decode(js.replaceAll(".*atob\\('([^']*)'.*", "$1"), 0));
        assertTrue(css, css.contains("font-family:times;font-size:22px"));
    }

    // Job 3: the switch stores add-at-bottom and the notice follows it
    @Test
    public void favoritesPositionSwitch() {
        Activity a = Robolectric.buildActivity(FavoritesPositionActivity.class).setup().get();
        TextView notice = a.findViewById(R.id.notice);
        // A fresh switch shows the add-to-top notice because add-at-bottom is off.
        assertEquals(a.getString(R.string.adding_to_top), notice.getText().toString());
        a.findViewById(R.id.switch_it).performClick();
        assertTrue(app().getPrefs().getPrefAddAtBottom());
        assertEquals(a.getString(R.string.adding_to_bottom), notice.getText().toString());
        // A second build must read the stored choice back into its notice.
        a = Robolectric.buildActivity(FavoritesPositionActivity.class).setup().get();
        assertEquals(a.getString(R.string.adding_to_bottom), ((TextView) a.findViewById(R.id.notice)).getText().toString());
        // Tapping again turns add-at-bottom off.
        a.findViewById(R.id.switch_it).performClick();
        assertFalse(app().getPrefs().getPrefAddAtBottom());
    }

    // Job 4: each contact row opens its URL; the email row a chooser for mailto
    @Test
    public void contactRowsStartTheirIntents() {
        Activity a = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        int[] rows = {R.id.bep_site, R.id.facebook, R.id.twitter, R.id.linkedin};
        String[] urls = {"https://www.podcast-site.example/about/contact/", "https://www.facebook.com/ExamplePage/",
                "https://twitter.com/examplehandle", "https://www.linkedin.com/company/example-company"};
        // Each row must start an ACTION_VIEW intent with its own URL, taken in order from the two
        // arrays.
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        a.findViewById(R.id.support_email).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent as EXTRA_INTENT, which is a SENDTO with a mailto
        // address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
    }
}
