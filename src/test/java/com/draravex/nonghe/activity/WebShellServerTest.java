/*
 * Robolectric tests that start MainActivity or the update dialog and check what reaches the server
 * and what comes back. Each test sets up state through SPUtils or the bridge. It then steps or
 * polls the main looper, directly or through waitFor, until background work shows up as a stored
 * preference, a javascript: URL loaded into the page, a dialog, a started intent or a toast.
 * Downloaded and uploaded bytes are compared with the bytes serverData gives for the same resource
 * name.
 */
package com.draravex.nonghe.activity;

import static com.draravex.nonghe.ServerSupport.bridge;
import static com.draravex.nonghe.ServerSupport.get;
import static com.draravex.nonghe.ServerSupport.innerWebView;
import static com.draravex.nonghe.ServerSupport.newMobile;
import static com.draravex.nonghe.ServerSupport.pageCall;
import static com.draravex.nonghe.ServerSupport.serverData;
import static com.draravex.nonghe.ServerSupport.signIn;
import static com.draravex.nonghe.ServerSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.velbetix.update.R;
import com.velbetix.update.UpdateChecker;
import com.velbetix.update.Version;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class WebShellServerTest {
    /**
     * The application context, which SPUtils reads and writes here and in the activity, so values
     * put before a test runs are what the activity sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Calls uploadImage through the bridge and gives the page's uploadImage callbacks up to the last. */
    private static List<JSONObject> upload(MainActivity activity, File image) throws Exception {
        // The shadow records each URL the inner WebView loads, which is how callbacks to the page
        // are observed.
        ShadowWebView web = shadowOf(innerWebView(activity));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The execution id "up1" comes back in every callback, and localId is the absolute path of
        // the file to send.
        bridge(activity).execute("{\"action\":\"uploadImage\",\"execution\":\"up1\",\"params\":{\"localId\":\""
                + image.getAbsolutePath() + "\"}}");
        List<JSONObject> calls = new ArrayList<>();
        // Twenty-second deadline. While the looper has nothing queued, the loop sleeps 10 ms so
        // background threads get time to post their results.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            // Runs one task at a time and compares the URL before and after it, so each callback
            // is caught as it is loaded rather than only the last one.
            String before = web.getLastLoadedUrl();
            looper.runOneTask();
            String url = web.getLastLoadedUrl();
            if (url != before && url.startsWith("javascript:app.callback(") && url.contains("uploadImage")) {
                JSONObject call = new JSONObject(pageCall(url));
                calls.add(call);
                // Progress callbacks are collected and the loop goes on. Any other status, such as
                // success or fail, ends the upload and returns the whole list.
                if (!"progress".equals(call.getString("status"))) {
                    return calls;
                }
            }
        }
        // Reached only when the deadline passes without a non-progress callback.
        throw new AssertionError("no upload answer");
    }

    @Test
    public void uploadImageReportsProgressThenTheServersAnswerOrFail() throws Exception {
        // A fresh account's ssoToken is stored before the activity is built, so the first upload
        // is authorized.
        SPUtils.putString(context, "ssoToken", signIn(newMobile()).getSsoToken());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = new File(context.getCacheDir(), "photo.png");
        Files.write(image.toPath(), serverData("head.png"));

        List<JSONObject> calls = upload(activity, image);
        JSONObject last = calls.get(calls.size() - 1);
        assertEquals("success", last.getString("status"));
        assertEquals("up1", last.getString("execution"));
        // The callback just before the final one must be a progress report at 100.
        JSONObject progress = calls.get(calls.size() - 2);
        assertEquals("progress", progress.getString("status"));
        assertEquals(100, progress.getJSONObject("result").getJSONObject("res").getInt("progress"));
        // The URL in the success payload must serve back exactly the bytes that were uploaded.
        String url = last.getJSONObject("result").getJSONObject("res").getString("url");
        assertArrayEquals(serverData("head.png"),
                get(url));

        // The same activity is reused with a changed token, so the failure shows the token is read
        // at upload time, not at start.
        SPUtils.putString(context, "ssoToken", "expired");
        calls = upload(activity, image);
        assertEquals("fail", calls.get(calls.size() - 1).getString("status"));
    }

    @Test
    public void startAndRestartFetchTheWebVersionAndTheSplash() throws Exception {
        // The expected version is read from the same webversion.json the server serves.
        final String version = new JSONObject(new String(serverData("webversion.json"), UTF_8)).getString("version");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() alone starts both fetches. The test waits until the version is stored and a
        // splash name has been saved.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return version.equals(SPUtils.getString(context, "version", ""))
                        && SPUtils.getString(context, "splash", null) != null;
            }
        });
        String name = SPUtils.getString(context, "splash", null);
        // The splash is saved under nonghe/splash/ in external storage, named by the stored name,
        // and must match the resource with that name byte for byte.
        File splash = new File(Environment.getExternalStorageDirectory(), "nonghe/splash/" + name);
        assertArrayEquals(serverData(name), Files.readAllBytes(splash.toPath()));

        // Lowering the stored version before the restart lets the later waitFor see it return to
        // the server's value.
        SPUtils.putString(context, "version", "0.0.1");
        controller.pause().stop().restart().start().resume();
        // Right after the restart, the page's last call carries "restart" in its JSON.
        assertTrue(pageCall(shadowOf(innerWebView(controller.get())).getLastLoadedUrl()).contains("restart"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return version.equals(SPUtils.getString(context, "version", ""));
            }
        });
    }

    @Test
    public void updateDialogDownloadsAndInstallsTheNewVersion() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // Every permission check passes but System.exit throws, so an exit on the update path ends
        // in an exception instead of stopping the test JVM. The previous manager is put back in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            });
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog shows the server's newer version name, and clicking OK starts the
            // download.
            assertEquals("1.0.2", ((TextView) dialog.findViewById(R.id.update_tv_versionName)).getText().toString());
            dialog.findViewById(R.id.umeng_update_id_ok).performClick();
            final Intent[] install = new Intent[1];
            // Started activities are drained one by one, and the first ACTION_VIEW intent is kept
            // as the install request. Other intents are skipped.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                        install[0] = next;
                    }
                    return install[0] != null;
                }
            });
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The intent's data path points at the downloaded file, which must equal nonghe.apk.
            assertArrayEquals(serverData("nonghe.apk"), Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

            // Raising the installed versionCode to 2 makes the manual checkUpdate through the
            // bridge end in the toast for an installed latest version.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
            bridge(activity).execute("{\"action\":\"checkUpdate\",\"execution\":\"c1\",\"params\":{}}");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "您已安装最新版本".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void updateDownloadThatFailsOffersTheUpdateAgain() throws Exception {
        // A plain Activity is enough, because UpdateChecker is called directly with a Version
        // whose build URL the download cannot fetch.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateChecker().checkForUpdates(activity, false, JSON.parseObject(
                "{\"versionCode\":\"2\",\"buildUrl\":\"http://api.example/files/gone.apk\"}", Version.class));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.umeng_update_id_ok).performClick();
        // After the failed download the OK button becomes visible again, and that is what the test
        // waits for.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.findViewById(R.id.umeng_update_id_ok).getVisibility() == View.VISIBLE;
            }
        });
        // Cancel is shown again and the progress bar hidden, and clicking cancel dismisses the
        // dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.umeng_update_id_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.update_pb_progressBar).getVisibility());
        dialog.findViewById(R.id.umeng_update_id_cancel).performClick();
        assertFalse(dialog.isShowing());
    }
}
