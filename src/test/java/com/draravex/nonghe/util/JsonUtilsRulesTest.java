/*
 * Robolectric tests of JsonUtils' URL checks and of the JSON it builds for the web shell. The URL
 * tests use the site addresses in HttpUtil. The other tests parse the produced strings with
 * org.json and check the field layout: action, status, execution and result.res for callbacks, and
 * name and data for notices.
 */
package com.draravex.nonghe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The url rules and the message shapes the web shell rests on. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsRulesTest {

    @Test
    public void onlyTheCurrentSitesUrlsConformAndOtherEnvironmentsAreTold() {
        // A URL conforms when it starts with the current site's URL. Null is rejected, and the
        // same URL embedded in another host's query string is rejected too.
        assertTrue(JsonUtils.isURLConform(HttpUtil.webViewUrl + "a?b=1"));
        assertFalse(JsonUtils.isURLConform(null));
        assertFalse(JsonUtils.isURLConform("http://evil.example/?u=" + HttpUtil.webViewUrl));
        assertFalse(JsonUtils.isURLConform(HttpUtil.webviewUrl_stage + "a"));

        // isOtherUrl is true only for the stage and test sites. It is false for the current site
        // and for unrelated hosts.
        assertFalse(JsonUtils.isOtherUrl(HttpUtil.webViewUrl + "a"));
        assertTrue(JsonUtils.isOtherUrl(HttpUtil.webviewUrl_stage + "a"));
        assertTrue(JsonUtils.isOtherUrl(HttpUtil.webviewUrl_test + "a"));
        assertFalse(JsonUtils.isOtherUrl("http://news.example/"));
    }

    @Test
    public void bridgeJsonIsCutOutOfItsWrapping() throws Exception {
        // The Java literal is x{\"action\":\"quit\"}y. JsonFormatting must drop the text around
        // the braces and undo the escaped quotes.
        String json = JsonUtils.JsonFormatting("x{\\\"action\\\":\\\"quit\\\"}y");
        assertEquals("quit", new JSONObject(json).getString("action"));
    }

    @Test
    public void callbacksCarryTheirPayloadUnderResultRes() throws Exception {
        JSONObject callback = new JSONObject(JsonUtils.getWebViewCallbackJson("chooseImage", "cancel", "e1"));
        assertEquals("chooseImage", callback.getString("action"));
        assertEquals("cancel", callback.getString("status"));
        assertEquals("e1", callback.getString("execution"));
        // Without a payload, result.res is an empty object.
        assertEquals(0, callback.getJSONObject("result").getJSONObject("res").length());
        callback = new JSONObject(JsonUtils.getWebViewCallbackJson("share", "success", "e2", "{\"k\":1}"));
        assertEquals(1, callback.getJSONObject("result").getJSONObject("res").getInt("k"));
        // A payload that is not JSON makes the builder return null instead of a callback.
        assertNull(JsonUtils.getWebViewCallbackJson("share", "success", "e2", "not json"));

    }

    @Test
    public void noticesNameTheirKindAndCarryTheirData() throws Exception {
        JSONObject push = new JSONObject(JsonUtils.getMsgNotifyCall("{\"text\":\"hi\"}"));
        assertEquals("push", push.getString("name"));
        assertEquals("hi", push.getJSONObject("data").getString("text"));
        // The network notice carries the connection flag as data.status.
        JSONObject net = new JSONObject(JsonUtils.getNetWorkNotifyCall(false, ""));
        assertEquals("netWorkConnect", net.getString("name"));
        assertFalse(net.getJSONObject("data").getBoolean("status"));
        JSONObject im = new JSONObject(JsonUtils.getIMMsgNotifyCall("Voice", 3));
        assertEquals(3, im.getJSONObject("data").getInt("unread"));
        // The error call puts its second argument under input.method.
        JSONObject error = new JSONObject(JsonUtils.getMsgErrorCall("C", "m", "d", "ua"));
        assertEquals("m", error.getJSONObject("input").getString("method"));
    }
}
