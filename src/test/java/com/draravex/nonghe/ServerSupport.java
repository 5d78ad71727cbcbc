package com.draravex.nonghe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.draravex.nonghe.activity.MainActivity;
import com.draravex.nonghe.bean.login.Registry;
import com.draravex.nonghe.bean.login.SeckeyBean;
import com.draravex.nonghe.bean.login.SigninBean;
import com.draravex.nonghe.bean.login.Ticket;
import com.draravex.nonghe.http.RestApi;
import com.tencent.smtt.sdk.WebView;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Waiting on the main looper, the stand-in server's SMS log, and the web shell's bridge. */
public final class ServerSupport {
    private ServerSupport() {
    }

    /** Storage granted, so the screens start without asking (the request would be a started activity). */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static String newMobile() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** Runs the main looper until cond holds (answers from the network arrive there). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The SMS codes the server has sent to mobile, oldest first (its log lines "SMS <mobile> <code>"). */
    public static List<String> smsCodes(String mobile) throws Exception {
        List<String> codes = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.server.log")), StandardCharsets.UTF_8)) {
            int at = line.indexOf("SMS " + mobile + " ");
            if (at >= 0) {
                codes.add(line.substring(at + 16).trim());
            }
        }
        return codes;
    }

    public static String waitForSms(final String mobile, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return smsCodes(mobile).size() >= count;
            }
        });
        return smsCodes(mobile).get(count - 1);
    }

    /** Signs mobile in at the server the way SigninActivity does, for tests that start signed in. */
    public static SigninBean signIn(String mobile) throws Exception {
        RestApi api = RestApi.getInstance(new OkHttpClient());
        String devId = "test" + mobile;
        Registry registry = api.getRegistry(devId).toBlocking().first();
        long timestamp = System.currentTimeMillis();
        String signature = SeckeyBean.getAESEncrypt(registry.getSeckey(), devId, "123456", timestamp);
        Ticket ticket = api.getVerifycode(mobile, devId, "123456", timestamp + "", signature).toBlocking().first().body();
        String code = waitForSms(mobile, 1);
        return api.getSignin(mobile, code, ticket.getTickit()).toBlocking().first().body();
    }

    /** The system WebView inside the activity's X5 WebView. */
    public static android.webkit.WebView innerWebView(MainActivity activity) {
        return (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
    }

    public static MainActivity.WebAppInterface bridge(MainActivity activity) {
        return (MainActivity.WebAppInterface) shadowOf(innerWebView(activity)).getJavascriptInterface("nongheandroid");
    }

    /** The JSON the page got through app.callback/app.notify in a loaded javascript: url. */
    public static String pageCall(String url) {
        String text = url.substring(url.indexOf("('") + 2, url.lastIndexOf("')"));
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'x' || c == 'u') {
                    int n = c == 'x' ? 2 : 4;
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 1 + n), 16);
                    i += n;
                } else if (c == 'n' || c == 'r') {
                    c = c == 'n' ? '\n' : '\r';
                }
            }
            json.append(c);
        }
        return json.toString();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The body of a GET from the stand-in server. */
    public static byte[] get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    public static byte[] serverData(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/data", name));
    }
}
