/*
 * Performs HTTP transfers for chat media on a shared cached thread pool, through a lazily created
 * singleton. uploadFile posts one file as a multipart form and reads the response body as text.
 * downFile streams a GET response into a local file, and downAudio and downImage are thin
 * URL-building wrappers around it. Every result goes to a callback as one of the AUDIO_* codes
 * plus a text, and the callback runs on the pool's worker thread, not the caller's. isNetWorkConn
 * is a separate static connectivity check.
 */
package com.talvidex.nonghe.chat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.bean.IMCon;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    /**
     * AUDIOUPLOADURL and downAudio both build their URLs by appending to this base URL.
     */
    public static final String AUDIOHTTTP = "https://media.example/audio/";
    public static final String AUDIOUPLOADURL = AUDIOHTTTP
            + "multipleparts";
    private static HttpUtils instance;
    /**
     * Result codes for the callbacks. The upload pair is 200 and 201 and the download pair is 300
     * and 301, so a single handler can tell which operation finished.
     */
    public static final int AUDIO_UPLOAD_SUCCESS = 200;
    public static final int AUDIO_UPLOAD_ERROR = 201;
    public static final int AUDIO_DOWN_SUCCESS = 300;
    public static final int AUDIO_DOWN_ERROR = 301;
    /**
     * A cached pool creates threads as needed and reuses idle ones, so parallel transfers do not
     * wait for each other.
     */
    private ExecutorService executors;
    public HttpUtils() {
        executors = Executors.newCachedThreadPool();
    }

    /**
     * The method is synchronized, so the inner check and lock add nothing but do no harm. Every
     * caller shares one instance and one thread pool.
     */
    public static synchronized HttpUtils getHttpUtils() {
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 功能描述：上传语音
     *
     * @param filePath
     * @param fileName
     * @param uploadCallBack
     */
    public void uploadFile(final String filePath, final String fileName, final String SSOToken, final UploadCallBack uploadCallBack) {

        // The work runs off the calling thread, so the result arrives only through uploadCallBack,
        // and it may arrive on any pool thread.
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // With no token, the upload fails at once with code 201 and no connection is
                // opened.
                if (TextUtils.isEmpty(SSOToken)) {
                    uploadCallBack.getResult(AUDIO_UPLOAD_ERROR, "no ssoToken");
                    return;
                }
                // The multipart body has this layout: "--******" CRLF, a Content-Disposition line,
                // a blank line, the raw file bytes, CRLF, then "--******--" CRLF. The closing
                // boundary must use the same string as the Content-Type header.
                String end = "\r\n";
                String twoHyphens = "--";
                String boundary = "******";
                HttpURLConnection conn = null;
                FileInputStream fStream = null;
                try {
                    URL url = new URL(AUDIOUPLOADURL);

                    conn = (HttpURLConnection) url.openConnection();

                    // Chunked streaming sends the body in 128 KiB chunks without knowing its
                    // length first, so the file is never held in memory in full.
                    conn.setChunkedStreamingMode(128 * 1024);// 128K
                    // 允许Input、Output，不使用Cache
                    conn.setConnectTimeout(30000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    /* 设置传送的method=POST */
                    conn.setRequestMethod("POST");
                    /* setRequestProperty */
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // Custom header that marks the upload's category for the server.
                    conn.setRequestProperty("x-nonghe-audio-category", "im");
                    conn.setRequestProperty("Charset", "UTF-8");
                    // The token is sent as the whole Cookie header value, so the caller must pass
                    // it already in cookie format.
                    conn.setRequestProperty("Cookie", SSOToken);
                    /* 设置DataOutputStream */
                    conn.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + boundary);
                    DataOutputStream ds = new DataOutputStream(
                            conn.getOutputStream());
                    ds.writeBytes(twoHyphens + boundary + end);
                    // The uploaded file name is fileName plus IMCon.AUDIO_EXTENSION, so callers
                    // pass the name without an extension.
                    ds.writeBytes("Content-Disposition: form-data; "
                            + "name=\"uploadfile\";filename=\"" + fileName
                            + IMCon.AUDIO_EXTENSION + "\"" + end);
                    ds.writeBytes(end);

                    // The file is copied in 1024-byte reads, and each read writes only the bytes
                    // it filled.
                    fStream = new FileInputStream(filePath);
                    /* 设置每次写入1024bytes */
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int length = -1;
                    /* 从文件读取数据至缓冲区 */
                    while ((length = fStream.read(buffer)) != -1) {
                        /* 将资料写入DataOutputStream中 */
                        ds.write(buffer, 0, length);
                    }

                    ds.writeBytes(end);
                    // The closing boundary has two hyphens at the end, which tells the server the
                    // multipart body is complete.
                    ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                    fStream.close();
                    ds.flush();
                    /* 取得Response内容 */
                    InputStreamReader is = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    int ch;
                    // The response is decoded as UTF-8 and gathered one character at a time. The
                    // full text is passed to the callback with code 200, whatever the HTTP status,
                    // as long as getInputStream does not throw.
                    StringBuffer b = new StringBuffer();
                    while ((ch = is.read()) != -1) {
                        b.append((char) ch);
                    }
                    uploadCallBack.getResult(AUDIO_UPLOAD_SUCCESS, b.toString());
                    ds.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a failed status that makes getInputStream throw, is
                    // reported as code 201 with the exception's text.
                    uploadCallBack.getResult(AUDIO_UPLOAD_ERROR, e.toString());
                } finally {
                    // The connection is released and the file stream closed whether the upload
                    // succeeded or failed.
                    if (conn != null)
                        conn.disconnect();
                    if (fStream != null) {
                        try {
                            fStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 功能描述：下载文件
     *
     * @param uri
     * @param path
     * @param name
     */
    public void downFile(final String uri, final String path, final String name, final DownCallBack downCallBack) {
        // Runs on the pool, like uploadFile. The callback gets code 300 with the target file path
        // on success, or code 301 with a reason.
        executors.execute(new Runnable() {
            @Override
            public void run() {
                // Downloading requires mounted external storage, even when the target path is on
                // internal storage. Without it, the call reports 301 and opens no connection.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    InputStream input = null;
                    FileOutputStream fos = null;
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(
                                uri).openConnection();
                        // 设置超时间为5秒
                        conn.setConnectTimeout(5000);
                        // 设置请求头设置为GET方式请求
                        conn.setRequestMethod("GET");
                        // Only status 200 writes a file. Any other status reports 301 with the
                        // status number, for example "HTTP 404".
                        if (conn.getResponseCode() == 200) {
                            input = conn.getInputStream();
                            // Creates the parent folder given by path, but writes the bytes to the
                            // file named by name, so callers pass the full file path as name and
                            // its folder as path.
                            File dir = new File(path);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // Opening FileOutputStream creates the file or empties an existing one
                            // before any bytes arrive, so a failed download can leave a partial or
                            // empty file.
                            fos = new FileOutputStream(name);
                            byte[] bytes = new byte[1024];
                            int len = 0;
                            while ((len = input.read(bytes)) != -1) {
                                fos.write(bytes, 0, len);
                            }
                            fos.flush();
                            fos.close();
                            input.close();
                            // The success result carries the local file path, not any response
                            // text.
                            downCallBack.getResult(AUDIO_DOWN_SUCCESS, name);
                        } else {
                            downCallBack.getResult(AUDIO_DOWN_ERROR, "HTTP " + conn.getResponseCode());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.tag("main").i(e);
                        // Only IOException is caught here, so other exceptions thrown in the task
                        // are not reported to the callback.
                        downCallBack.getResult(AUDIO_DOWN_ERROR, e.toString());
                    } finally {
                        // The stream may already be closed on the success path. A second close on
                        // a FileOutputStream does nothing.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                } else {
                    downCallBack.getResult(AUDIO_DOWN_ERROR, "external storage not mounted");
                }
            }
        });
    }

    /**
     * 功能描述：语音下载
     *
     * @param relativePath
     * @param path
     * @param DownCallBack
     */
    public void downAudio(String relativePath, String path, String name, DownCallBack DownCallBack) {
        // Joins the relative audio path to the audio base URL. For example, "a/b" becomes the base
        // URL followed by "a/b".
        downFile(HttpUtils.AUDIOHTTTP + relativePath, path, name, DownCallBack);
    }

    /**
     * 功能描述：download image
     *
     * @param relativePath
     * @param path
     * @param DownCallBack
     */
    public void downImage(String relativePath, String path, String name, DownCallBack DownCallBack) {
        // Unlike downAudio, the image address must already be a full URL. It is used exactly as
        // given.
        downFile(relativePath, path, name, DownCallBack);
    }


    /**
     * Returns true only if there is an active network and it reports connected. With no active
     * network, the result is false.
     */
    public static boolean isNetWorkConn(Context context) {
        boolean flags = false;
        ConnectivityManager cwjManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cwjManager.getActiveNetworkInfo();
        if (info != null) {
            flags = info.isConnected();
        }
        return flags;
    }

    /**
     * Receives an AUDIO_UPLOAD_* code and either the server's response text or an error text.
     */
    public interface UploadCallBack {
        public void getResult(int code, String json);
    }

    /**
     * Receives an AUDIO_DOWN_* code and either the local file path or an error text.
     */
    public interface DownCallBack {
        public void getResult(int code, String json);
    }
}
