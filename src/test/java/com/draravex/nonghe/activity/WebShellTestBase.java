/*
 * Base class for tests that drive MainActivity. Before each test it clears the DAO and database
 * singletons and grants storage, camera and location permissions. A test then calls start,
 * optionally with a url extra, and talks to the activity through the bridge's execute. It reads
 * the page's answers from the last URL the inner WebView loaded. After each test, the activity
 * built by start is paused, stopped and destroyed.
 */
package com.draravex.nonghe.activity;

import static com.draravex.nonghe.ServerSupport.bridge;
import static com.draravex.nonghe.ServerSupport.innerWebView;
import static com.draravex.nonghe.ServerSupport.pageCall;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.DatabaseHelper;
import com.talvidex.nonghe.chat.db.MessageDao;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the system would and talks to it the way its page does. */
abstract class WebShellTestBase {
    /**
     * The controller and activity stay null until start is called.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshStores() {
        // Clearing the static instances makes each test open its own stores instead of reusing
        // those left by an earlier test.
        MessageDao.instance = null;
        ContactsDao.instance = null;
        DatabaseHelper.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void close() {
        // Null when the test never called start, and then there is nothing to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity start(String url) {
        Intent intent = new Intent(app, MainActivity.class);
        // With a null url, no extra is added and the activity uses its own default.
        if (url != null) {
            intent.putExtra("url", url);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work posted during start-up. The empty loop then drains the queue of started
        // activities, so a later getNextStartedActivity only sees what the test itself causes.
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return activity;
    }

    protected String execute(String json) {
        return bridge(activity).execute(json);
    }

    /** As the page calls: on the bridge's own thread; then the main looper runs what the call posted there. */
    protected void executeOnBridgeThread(final String json) throws Exception {
        // join waits for execute to return before idle runs the tasks it posted to the main
        // looper.
        Thread bridgeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute(json);
            }
        });
        bridgeThread.start();
        bridgeThread.join();
        idle();
    }

    /** The JSON of the last app.callback / app.notify the page received. */
    protected JSONObject lastCall(String function) throws Exception {
        String url = shadowOf(innerWebView(activity)).getLastLoadedUrl();
        // Fails with the actual URL as the message when the last load is not a call to the given
        // function.
        assertTrue(url, url.startsWith("javascript:app." + function + "('"));
        return new JSONObject(pageCall(url));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
