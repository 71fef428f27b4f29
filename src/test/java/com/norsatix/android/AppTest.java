/*
 * Shared setup for the app's Robolectric tests. One server per test class is started from
 * stubs/data, and both API base URLs are set as system properties before any test builds the app.
 * Purchases are cleared after every test. waitFor and loadContent let a test block until work
 * posted from background threads to the main looper has run.
 */
package com.norsatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.TestPurchases;
import com.norsatix.android.manager.ContentManager;
import com.norsatix.android.model.Lessons;
import com.norsatix.android.model.Topics;
import com.norsatix.stub.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a fresh stand-in server per test class, with ApiClient pointed at it
 * before Robolectric creates BEPApp.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer sServer;

    @BeforeClass
    public static void startServer() {
        sServer = StubServer.start("stubs/data");
        System.setProperty("norsatix.lessons.api", sServer.baseUrl());
        System.setProperty("norsatix.members.api", sServer.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @After
    public void clearPurchases() {
        // Without this, a purchase added in one test would still be present in the next.
        TestPurchases.clear();
    }

    protected static BEPApp app() {
        return BEPApp.getAPP();
    }

    /** Runs the main looper until the condition holds: background work reports through it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runnables posted to the main looper run only when the test idles it. The condition
            // is checked after each pass, with a 5 ms sleep between passes and a limit of ten
            // seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Loads the stand-in's content through ContentManager, as the launcher does at start. */
    public static void loadContent() {
        // A one-element array lets the callback set the flag, since captured locals must be
        // effectively final.
        final boolean[] done = {false};
        ContentManager.Callback callback = new ContentManager.Callback() {
            @Override public void onLessonsLoaded(Lessons lessons, boolean showMessage) {
                done[0] = true;
            }
            @Override public void onTopicsLoaded(Topics topics) { }
            @Override public void onError(String error) {
                // Thrown while waitFor idles the looper, so a failed load fails the calling test.
                throw new AssertionError(error);
            }
        };
        ContentManager content = app().getContentManager();
        content.registerCallback(callback);
        content.getLessonsFromRemoteWithoutProgressDialog();
        waitFor(() -> done[0]);
        // Unregistered so that loads in later tests do not notify this callback.
        content.unregisterCallback(callback);
    }
}
