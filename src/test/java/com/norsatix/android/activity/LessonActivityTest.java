/*
 * Tests the lesson page: its title and font CSS, the transcript toggle, the purchase gate, the
 * audio player and downloads. Content loads before each test. open() builds a real AudioService,
 * registers its binder for the activity's bind, and keeps it in sService so tests can ask the
 * service about playback. The click and snackbar helpers call waitFor after each action. Files and
 * requests go to the server behind sServer, and the download tests use its recorded requests and
 * its failing switch.
 */
package com.norsatix.android.activity;

import static com.norsatix.android.manager.AudioDownloadManager.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaPlayer;
import android.net.*;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.android.billingclient.api.*;
import com.norsatix.android.*;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.model.Lesson;
import com.norsatix.android.service.AudioService;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Base64;

public class LessonActivityTest extends AppTest {

    @Before
    public void load() {
        loadContent();
    }

    /**
     * Indexes the list by id - 1, so lesson ids must run 1, 2, 3 in list order. An id of 0, or one
     * past the end, throws IndexOutOfBoundsException.
     */
    static Lesson lesson(int id) {
        return app().getDBHelper().getAllLessons().getLessons().get(id - 1);
    }

    /**
     * Each open() sets this anew, so it always refers to the service of the last lesson page
     * opened.
     */
    static AudioService sService;

    static LessonActivity open(int id) {
        sService = Robolectric.buildService(AudioService.class).create().get();
        // The activity's bindService gets this service's binder, so the player controls and
        // sService act on the same AudioService.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), sService.onBind(null));
        LessonActivity a = Robolectric.buildActivity(LessonActivity.class,
                LessonActivity.createIntent(app(), lesson(id))).setup().get();
        waitFor(() -> true);
        return a;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String page(LessonActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        waitFor(() -> true);
    }

    static String snack(LessonActivity a) {
        waitFor(() -> true);
        // The snackbar text lives in the decor view, under the support library's snackbar_text id.
        return text(a.getWindow().getDecorView(), R.id.snackbar_text);
    }

    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Job 1: title, summary, and the font CSS injected when the page finishes.
    @Test
    public void showsSummaryWithFont() {
        app().getPrefs().setPrefFontFamily("georgia").setPrefFontSize("18");
        LessonActivity a = open(1);
        assertEquals("Cold Calling Basics", text(a.getWindow().getDecorView(), R.id.title));
        assertEquals(lesson(1).getContent(), page(a));
        WebView web = a.findViewById(R.id.webview);
        // Finishing the page triggers the javascript: URL that injects the font CSS.
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:"));
        // The regex keeps the argument of atob('...'). Once decoded, it must hold the family and
        // size set above.
        String css = new String(Base64.getDecoder().decode(url.replaceAll(".*atob\\('([^']*)'.*", "$1")));
        assertTrue(css, css.contains("font-family:georgia;font-size:18px"));
    }

    // Job 2: free lesson toggles summary and transcript.
    @Test
    public void togglesTranscript() {
        LessonActivity a = open(1);
        View root = a.getWindow().getDecorView();
        assertEquals("Show Transcript", text(root, R.id.toggle_transcript));
        click(root, R.id.toggle_transcript);
        assertEquals("Show Summary", text(root, R.id.toggle_transcript));
        assertEquals(lesson(1).getPremium_content(), page(a));
        click(root, R.id.toggle_transcript);
        assertEquals("Show Transcript", text(root, R.id.toggle_transcript));
        assertEquals(lesson(1).getContent(), page(a));
    }

    // Job 2: paid lesson gate; only the bought lesson's flow unlocks and stores it.
    @Test
    public void purchaseGate() {
        LessonActivity a = open(2);
        View root = a.getWindow().getDecorView();
        int[] buttons = {R.id.purchase_monthly, R.id.purchase_yearly, R.id.purchase_lesson};
        // Through i % 3, rounds 0 to 5 tap the monthly, yearly and lesson buttons, then the same
        // three again.
        for (int i = 0; i < 6; i++) {
            // After the first three taps nothing has unlocked. From this round on, an INAPP
            // purchase is registered under the lesson's name.
            if (i == 3) {
                assertEquals(lesson(2).getContent(), page(a));
                assertTrue(app().getDBHelper().getPurchasedLessons().getLessons().isEmpty());
                TestPurchases.add(lesson(2).getName(), BillingClient.SkuType.INAPP);
            }
            // Checked in every round, so the subscription taps in rounds 3 and 4 still leave the
            // lesson locked.
            assertEquals("Purchase this lesson", text(root, R.id.toggle_transcript));
            click(root, R.id.toggle_transcript);
            // Each toggle tap opens a purchase dialog, and the button is taken from the latest
            // dialog.
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), buttons[i % 3]);
        }
        // Only round 5, the lesson button with the purchase registered, unlocks the transcript and
        // stores lesson 2 as purchased.
        assertEquals("Show Summary", text(root, R.id.toggle_transcript));
        assertEquals(lesson(2).getPremium_content(), page(a));
        assertEquals(2, app().getDBHelper().getPurchasedLessons().getLessons().get(0).getId());
    }

    // Job 3: play opens the player; play/pause, skips, seek bar and times.
    @Test
    public void playsAudio() {
        // Registers the stream's data source with a 60000 ms duration and no preparation delay, so
        // the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lesson(1).getMedia()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        LessonActivity a = open(1);
        View player = a.findViewById(R.id.audio_player);
        // The play item in the menu starts playback and shows the player.
        shadowOf(a).clickMenuItem(R.id.toggle_play);
        waitFor(() -> sService.isPlaying());
        assertEquals(View.VISIBLE, player.getVisibility());
        click(player, R.id.toggle_play);
        assertFalse(sService.isPlaying());
        click(player, R.id.toggle_play);
        assertTrue(sService.isPlaying());
        int at = sService.getCurrentPositionInMillis();
        // Starting from position at, skip forward adds 10000 ms and skip back takes away 5000 ms,
        // ending at at + 5000.
        click(player, R.id.skip_forward);
        assertEquals(at + 10000, sService.getCurrentPositionInMillis());
        click(player, R.id.skip_back);
        assertEquals(at + 5000, sService.getCurrentPositionInMillis());
        SeekBar bar = player.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The seek is applied when tracking stops, after the progress has been set to 50.
        l.onStartTrackingTouch(bar);
        bar.setProgress(50);
        l.onStopTrackingTouch(bar);
        waitFor(() -> true);
        // Progress 50 seeks to 3500 ms.
        assertEquals(3500, sService.getCurrentPositionInMillis());
        // Times are shown as mm:ss. The test waits for the elapsed text, which must match the
        // page's own elapsed view.
        waitFor(() -> text(player, R.id.elapsed_time).equals("00:03"));
        assertEquals("00:04", text(player, R.id.remaining_time));
        assertEquals("00:03", text(a.getWindow().getDecorView(), R.id.elapsed));
        assertEquals(42, bar.getProgress());

        // A downloaded lesson, then a streamed one: each play prepares that lesson's own source.
        AudioDownloadManager dm = app().getAudioDownloadManager();
        // Downloads lesson 4 through the manager and waits until the manager reports it as
        // downloaded.
        dm.downloadFile(app(), lesson(4));
        waitFor(() -> dm.lessonDownloaded(lesson(4)));
        String path = dm.getSaveDirectory() + File.separator + lesson(4).getFilename();
        // The local file is registered as a second source so that preparing it also succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service's MediaPlayer is read by reflection to check which source it prepared.
        MediaPlayer mp = ReflectionHelpers.getField(sService, "mPlayer");
        for (int id : new int[] {4, 1}) {
            // Lesson 4 must play from its saved file and lesson 1 from its media URL, even right
            // after the local one played.
            sService.setLessonUrl(lesson(id));
            sService.play();
            waitFor(() -> sService.isPlaying());
            assertEquals(DataSource.toDataSource(id == 4 ? path : lesson(1).getMedia()),
                    shadowOf(mp).getDataSource());
        }
    }

    // Job 4: download from the menu, repeat tap, and no network.
    @Test
    public void downloadsMedia() {
        AudioDownloadManager dm = app().getAudioDownloadManager();
        Lesson l = lesson(1);
        LessonActivity a = open(1);
        View player = a.findViewById(R.id.audio_player);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline tap.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The request count before the tap, which must not grow while the device is offline.
        int n = sServer.requests().size();
        shadowOf(a).clickMenuItem(R.id.download);
        assertEquals("Please connect to the internet", snack(a));
        assertEquals(n, sServer.requests().size());
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(a).clickMenuItem(R.id.download);
        assertEquals("Download in progress", snack(a));
        // The player's download icon turns filled once the download completes.
        waitFor(() -> icon(player, R.id.download) == R.drawable.ic_download_filled);
        assertEquals(DOWNLOADED, dm.lessonStatus(l));
        // The saved file must be exactly as long as the file at stubs/data/media/cold_calling.wav.
        assertEquals(new File("stubs/data/media/cold_calling.wav").length(),
                new File(dm.getSaveDirectory(), l.getFilename()).length());
        // The third tap finds the file already present and reports it.
        shadowOf(a).clickMenuItem(R.id.download);
        assertEquals("Lesson audio already downloaded", snack(a));
    }

    // Another lesson's download, or a failed one, must not mark this lesson downloaded.
    @Test
    public void keepsIconWhenNotDownloaded() {
        LessonActivity a = open(1);
        AudioDownloadManager dm = app().getAudioDownloadManager();
        // A one-element array, so the lambda can set the flag.
        boolean[] done = {false};
        dm.registerUpdateCallback(() -> done[0] = true);
        // Downloading lesson 2 ends with the callback firing, but it must leave lesson 1's icon
        // red.
        dm.downloadFile(app(), lesson(2));
        waitFor(() -> done[0]);
        assertEquals(R.drawable.ic_download_red, icon(a.findViewById(R.id.audio_player), R.id.download));
        done[0] = false;
        // With failing set on the server, lesson 1's own download from the menu still ends with
        // the callback firing, and the icon must stay red.
        sServer.setFailing(true);
        shadowOf(a).clickMenuItem(R.id.download);
        waitFor(() -> done[0]);
        // Reset straight away so that later requests succeed.
        sServer.setFailing(false);
        assertEquals(R.drawable.ic_download_red, icon(a.findViewById(R.id.audio_player), R.id.download));
    }
}
