/*
 * Owns the single engine.io socket used for chat and builds the JSON text frames sent through it.
 * getSocket creates the WebSocket-only connection lazily, and setSocketConnect attaches lifecycle
 * listeners and opens it, so it must run before any send. setUserLogin sends the connect frame.
 * The other static methods only return strings; getRPCProfileMsg nests getRPCContent inside
 * getMsgPayload inside sendTextMsgJson, producing a publish frame that asks for a user's profile.
 */
package com.talvidex.nonghe.chat.utils;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.bean.IMCon;

import io.socket.emitter.Emitter;
import io.socket.engineio.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.io.File;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SoctetUtils {
    /**
     * Shared by the whole process. It stays null if the URI fails to parse, so later calls try to
     * create it again.
     */
    private static Socket mSocket;

    /**
     * The method is synchronized, so the inner lock on Socket.class adds nothing. Callers get null
     * if the socket could not be built.
     */
    public static synchronized Socket getSocket() {
        if (mSocket == null) {
            synchronized (Socket.class) {
                if (mSocket == null) {
                    Socket.Options opts = new Socket.Options();
                    // Only the WebSocket transport is allowed, so the client never starts with
                    // HTTP polling.
                    opts.transports = new String[]{WebSocket.NAME};
                    opts.path = "/im.longconn/gateway";
                    try {
                        // The server address is fixed here, and opts.path sets the request path on
                        // that host.
                        mSocket = new Socket("wss://chat.example:443", opts);
                        LogUtils.tag("main").i("mSocket" + mSocket);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        LogUtils.tag("main").i("getSocket错误");
                    }
                }
            }
        }
        // Creating the socket does not connect it; setSocketConnect calls open.
        return mSocket;
    }

    /**
     * Maps the open, error, close and upgrade events to the strings "open", "error", "close" and
     * "upgrade" for the listener. The listener is called on the socket library's event thread.
     */
    public static void setSocketConnect(final SocketConnectListener socketConnectListener) {
        Emitter.Listener open = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnectListener.callBack("open");
            }
        };
        Emitter.Listener error = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnectListener.callBack("error");
            }
        };
        Emitter.Listener close = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnectListener.callBack("close");
            }
        };
        Emitter.Listener upgrade = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnectListener.callBack("upgrade");
            }
        };
        // The listener of this call replaces the one of an earlier call.
        getSocket().off(Socket.EVENT_OPEN).on(Socket.EVENT_OPEN, open);
        // Each off call removes every listener for that event, including ones other code may have
        // added, before the new one is added.
        getSocket().off(Socket.EVENT_ERROR).on(Socket.EVENT_ERROR, error);
        getSocket().off(Socket.EVENT_CLOSE).on(Socket.EVENT_CLOSE, close);
        getSocket().off(Socket.EVENT_UPGRADE).on(Socket.EVENT_UPGRADE, upgrade);
        // Opening a socket that is already open or opening is left to the library to handle.
        getSocket().open();
    }

    /**
     * Wraps a payload in a publish frame with QoS 1 and the given topic and msgId. payload must be
     * the text of a JSON object: otherwise the JSONException is only printed, and the frame is
     * returned without a "payload" key.
     */
    public static String sendTextMsgJson(String topic, String msgId, String payload) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgType", IMCon.MSGTYPE_PUBLISH);
            jsonObject.put("topic", topic);
            jsonObject.put("QoS", 1);
            jsonObject.put("msgId", msgId);
            jsonObject.putOpt("payload", new JSONObject(payload));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Sent as the cleanSession field of every login frame; any code can change it before calling
     * setUserLogin.
     */
    public static int cleanSession = 0;

    /**
     * Builds the connect frame with fastjson rather than org.json, and sends it as soon as it is
     * built. The socket must already be open, so this is meant to run after the "open" event.
     */
    public static void setUserLogin(String _id, String password, String clientId) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("msgType", IMCon.MSGTYPE_CONNECT);
        com.alibaba.fastjson.JSONObject payload = new com.alibaba.fastjson.JSONObject();
        payload.put("version", "1.0.0");
        payload.put("clientId", clientId);
        // The username is the userspace prefix plus _id; getUserNameByFrom reverses this by taking
        // the text after the last colon.
        payload.put("username", "nonghe::im:mw::userspace::" + _id);
        payload.put("password", password);
        payload.put("cleanSession", cleanSession);
        jsonObject.put("payload", payload);
        String msg = jsonObject.toString();
        LogUtils.tag("main").i("连接成功后登录 clientId:" + clientId);
        // Calls getSocket again, so if the socket was never created this throws a
        // NullPointerException.
        getSocket().send(msg);
    }

    /**
     * Builds an RPC GET request for a user's profile, using the user id as the correlationId so
     * the reply can be matched to the user.
     */
    public static String getRPCContent(String user_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("interactionType", "INTERACTION_REQUEST");
            jsonObject.put("correlationId", user_id);
            jsonObject.put("method", "GET");
            // Built from File.separator, which is "/" on Android, giving
            // "/users/profile/<user_id>".
            String path = File.separator + "users" + File.separator + "profile" + File.separator + user_id;
            jsonObject.put("path", path);
            jsonObject.put("timeout", IMCon.TIMEOUT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * content must be the text of a JSON object, because it is nested as an object, not as a
     * string. If parsing fails, the keys after "content" are left out, including msgId.
     */
    public static String getMsgPayload(String content, String msgId, String from, String to, String contentType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0.0");
            jsonObject.put("from", from);
            jsonObject.put("to", to);
            jsonObject.put("contentType", contentType);
            jsonObject.put("content", new JSONObject(content));
            jsonObject.put("msgId", msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * One msgId is used in both the inner payload and the outer publish frame, so an ACK for the
     * frame can be matched to the request.
     */
    public static String getRPCProfileMsg(String _id, String user_id) {
        String from = "nonghe::im:mw::userspace::" + _id;
        String rpcContent = getRPCContent(user_id);
        String msgId = StringUtils.getUUID();
        // The request goes to the system RPC space as both the message's target and the publish
        // topic, tagged with the RPC content type.
        String payload = getMsgPayload(rpcContent, msgId, from, "nonghe::im:mw::systemspace::rpc", "nonghe:im:rpc");
        return sendTextMsgJson("nonghe::im:mw::systemspace::rpc", msgId, payload);
    }

    public interface SocketConnectListener {
        public void callBack(String event);
    }

    /**
     * Builds an acknowledgement frame carrying only the msgType and the msgId being acknowledged.
     */
    public static String getMsgACK(String msgId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgType", 4);
            jsonObject.put("msgId", msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
