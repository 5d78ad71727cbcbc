/*
 * Holds the web shell's base addresses and makes its OkHttp requests through one client per
 * instance: plain GETs, the splash image download and the image upload. OkHttp calls back on its
 * own threads, so every result is passed through handler. Plain answers are posted as Runnables
 * that call an ICallBack, and upload events are sent as Messages whose obj is the callback JSON
 * string. Failed GET and splash requests are only logged and their callback never runs, so callers
 * must not wait for one.
 */
package com.draravex.nonghe.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.apkfuns.logutils.LogUtils;
import com.draravex.nonghe.bean.Execute;
import com.talvidex.nonghe.chat.utils.HttpUtils;
import com.alibaba.fastjson.JSON;
import com.velbetix.update.UpdateChecker;
import com.velbetix.update.Version;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * The web shell's server addresses and its requests to them. Answers come back on the handler's
 * (the main) thread; uploads report to the handler as messages UPLOAD_PROGRESS, UPLOAD_SUCCESS and
 * UPLOAD_FAIL, each holding the uploadImage callback JSON for the page.
 */
public class HttpUtil {
    public static final String webviewUrl_pro = "http://m.example/";
    public static final String webviewUrl_stage = "http://stage.m.example/";
    public static final String webviewUrl_test = "http://test.m.example/";
    /**
     * Not final, so other code can point the shell at the stage or test address; it starts at
     * production.
     */
    public static String webViewUrl = webviewUrl_pro;

    private static final String API_URL = "http://api.example/";
    public static final String versionUrl = API_URL + "app/webversion";
    private static final String APP_VERSION_URL = API_URL + "app/android/version";
    private static final String SPLASH_URL = API_URL + "app/splash";
    private static final String UPLOAD_URL = API_URL + "files/upload";

    /**
     * Message.what codes for the handler; obj always holds the uploadImage callback JSON.
     */
    public static final int UPLOAD_PROGRESS = 100;
    public static final int UPLOAD_SUCCESS = 101;
    public static final int UPLOAD_FAIL = 102;

    /**
     * Every result reaches callers through this handler, so its looper decides which thread runs
     * the callbacks.
     */
    private final Handler handler;
    /**
     * One client per HttpUtil, shared by all of its requests.
     */
    private final OkHttpClient client = new OkHttpClient();

    public HttpUtil(Handler handler) {
        this.handler = handler;
    }

    public static boolean isNetWorkConn(Context context) {
        // Hands the check to the chat module's HttpUtils.
        return HttpUtils.isNetWorkConn(context);
    }

    /**
     * Fetches the newest app version and hands it to UpdateChecker, which offers the update or,
     * when showTips is set, says that this one is the newest.
     */
    public void appUpdateChecher(final Activity activity, final boolean showTips) {
        sendHttpRequest(APP_VERSION_URL, new ICallBack() {
            @Override
            public void getResult(String result) {
                // A body that can't be parsed as a Version makes fastjson throw on the handler's
                // thread.
                Version version = JSON.parseObject(result, Version.class);
                new UpdateChecker().checkForUpdates(activity, showTips, version);
            }
        });
    }

    /**
     * GETs url and gives the body of a successful answer to callBack; failures are only logged.
     */
    public void sendHttpRequest(String url, final ICallBack callBack) {
        // enqueue runs the request on OkHttp's dispatcher and calls back there, hence the handler
        // step below.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.tag("main").e("request failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so a failing body can still be logged;
                // string() also closes the response.
                final String body = response.body().string();
                if (!response.isSuccessful()) {
                    LogUtils.tag("main").e("request failed: " + response.code() + " " + body);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.getResult(body);
                    }
                });
            }
        });
    }

    /**
     * Asks for the current splash image, saves it under nonghe/splash/ on external storage unless
     * it is there already, and gives its file name to callBack.
     */
    public void downLoadSplashImage(final ICallBack callBack) {
        // Two requests: the splash metadata asynchronously, then, if needed, the image itself
        // synchronously from inside that callback.
        client.newCall(new Request.Builder().url(SPLASH_URL).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.tag("main").e("splash failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Expects JSON with "name" and "url"; a missing key throws a JSONException
                    // that is caught below, and the callback does not run.
                    JSONObject splash = new JSONObject(response.body().string());
                    final String name = splash.getString("name");
                    File dir = new File(Environment.getExternalStorageDirectory() + "/nonghe/splash/");
                    File file = new File(dir, name);
                    // The server's file name is the cache key: an existing file with that name is
                    // reused without downloading, so a changed image needs a new name.
                    if (!file.exists()) {
                        // execute blocks, but this already runs on OkHttp's callback thread rather
                        // than the main thread.
                        Response image = client.newCall(new Request.Builder().url(splash.getString("url")).build()).execute();
                        if (!image.isSuccessful()) {
                            image.close();
                            return;
                        }
                        dir.mkdirs();
                        // Downloads to name.part and renames it afterwards, so a half-written file
                        // never appears under the name the exists check trusts.
                        File part = new File(dir, name + ".part");
                        BufferedSink sink = Okio.buffer(Okio.sink(part));
                        try {
                            sink.writeAll(image.body().source());
                        } finally {
                            sink.close();
                            image.close();
                        }
                        part.renameTo(file);
                    }
                    // Runs for both a new download and a cached file; the callback gets only the
                    // name, not the full path.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.getResult(name);
                        }
                    });
                } catch (JSONException e) {
                    LogUtils.tag("main").e("splash failed: " + e);
                }
            }
        });
    }

    /**
     * Uploads the image named by params' localId with the session token, reporting progress,
     * success (with the server's answer) or fail to the page.
     */
    public void uploadFile(JSONObject params, String ssoToken, final String execution) {
        // localId is taken as a file system path on the device.
        String localId = JsonUtils.getJsonValue(params, Execute.LOCALID);
        final File file = localId == null ? null : new File(localId);
        // With no readable file, the page gets a fail callback at once and no request is made.
        if (file == null || !file.isFile()) {
            post(UPLOAD_FAIL, JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_UPLOADIMAGE, JsonUtils.CALLBACK_STATUS_FAIL, execution));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // The type is guessed from the extension, so "a.jpg" gives image/jpeg; an unknown
        // extension falls back to application/octet-stream.
        final MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // Giving the exact length lets OkHttp send a Content-Length header.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Progress is measured against the size at send time; last starts at -1, so the
                // first chunk always posts.
                long total = file.length(), sent = 0, read;
                int last = -1;
                Source source = Okio.source(file);
                try {
                    // Each pass moves up to 8192 bytes into the sink and flushes them. For a
                    // 20000-byte file, sent goes 8192, 16384, 20000 and posts 40, 81, 100.
                    while ((read = source.read(sink.buffer(), 8192)) != -1) {
                        sink.flush();
                        sent += read;
                        // A zero total would divide by zero, so it counts as 100; only changed
                        // percentages are posted, which caps one pass at 101 messages.
                        int progress = total == 0 ? 100 : (int) (sent * 100 / total);
                        if (progress != last) {
                            last = progress;
                            postProgress(progress, execution);
                        }
                    }
                } finally {
                    source.close();
                }
            }
        };
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody).build();
        // The session token travels in a header named "ssoToken".
        Request request = new Request.Builder().url(UPLOAD_URL).header("ssoToken", ssoToken).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(UPLOAD_FAIL, JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_UPLOADIMAGE, JsonUtils.CALLBACK_STATUS_FAIL, execution));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that a success can pass the server's
                // answer to the page.
                String result = response.body().string();
                if (response.isSuccessful()) {
                    post(UPLOAD_SUCCESS, JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_UPLOADIMAGE, JsonUtils.CALLBACK_STATUS_SUCCESS, execution, result));
                } else {
                    post(UPLOAD_FAIL, JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_UPLOADIMAGE, JsonUtils.CALLBACK_STATUS_FAIL, execution));
                }
            }
        });
    }

    /**
     * Wraps the percentage as {"progress": n}; put throws only for a null name, so the catch never
     * runs here.
     */
    private void postProgress(int progress, String execution) {
        JSONObject result = new JSONObject();
        try {
            result.put("progress", progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(UPLOAD_PROGRESS, JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_UPLOADIMAGE, JsonUtils.CALLBACK_STATUS_PROGRESS, execution, result));
    }

    private void post(int what, String callbackJson) {
        // obtainMessage ties the message to handler, so sendToTarget delivers it on that handler's
        // looper even when called from OkHttp's threads.
        handler.obtainMessage(what, callbackJson).sendToTarget();
    }
}
