package com.draravex.nonghe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draravex.nonghe.bean.login.SeckeyBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: reads the stand-in server's SMS log and signs users in over its HTTP API. */
public final class StubServer {
    public static final String API = "http://api.example/";

    private StubServer() {
    }

    /** The newest code the server sent to this number, waiting up to 10 s for it to appear after `after` lines. */
    public static String smsCode(String mobile, int after) throws Exception {
        Pattern p = Pattern.compile("SMS " + mobile + " (\\d{6})");
        for (int i = 0; i < 100; i++) {
            java.util.List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stub.server.log")));
            String code = null;
            for (String line : lines.subList(Math.min(after, lines.size()), lines.size())) {
                Matcher m = p.matcher(line);
                if (m.find()) code = m.group(1);
            }
            if (code != null) return code;
            Thread.sleep(100);
        }
        throw new AssertionError("no SMS for " + mobile);
    }

    public static int logLines() throws Exception {
        return Files.readAllLines(Paths.get(System.getProperty("stub.server.log"))).size();
    }

    /** Signs a number in as a second device would; answers {ssoToken, user:{_id,...}}. */
    public static JSONObject signIn(String mobile) throws Exception {
        String devId = "dev-" + mobile;
        JSONObject reg = JSON.parseObject(http("GET", API + "sso/registry?devId=" + devId, null));
        String nonce = "123456";
        long ts = System.currentTimeMillis();
        String sig = SeckeyBean.getAESEncrypt(reg.getString("seckey"), devId, nonce, ts);
        int after = logLines();
        JSONObject ticket = JSON.parseObject(http("GET", API + "sso/verifycode?mobile=" + mobile + "&devId=" + devId
                + "&nonce=" + nonce + "&timestamp=" + ts + "&signature=" + URLEncoder.encode(sig, "UTF-8"), null));
        String code = smsCode(mobile, after);
        return JSON.parseObject(http("POST", API + "sso/signin",
                "mobile=" + mobile + "&code=" + code + "&ticket=" + ticket.getString("tickit")));
    }

    public static String http(String method, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toString("UTF-8");
    }
}
