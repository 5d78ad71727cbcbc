package com.talvidex.nonghe.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draravex.nonghe.ServerSupport;
import com.draravex.nonghe.bean.login.SigninBean;
import com.talvidex.nonghe.chat.adapter.AudioPlayListener;
import com.talvidex.nonghe.chat.adapter.MsgAdapter;
import com.talvidex.nonghe.chat.audio.MediaManager;
import com.talvidex.nonghe.chat.bean.IMCon;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.DatabaseHelper;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.NotifyUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.SoctetUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import io.socket.emitter.Emitter;
import io.socket.engineio.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import me.leolin.shortcutbadger.Badger;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNotificationManager;

/** Chat tests' fixture: users signed in at the stand-in server, the system's part in starting ChatService, raw IM clients. */
public final class ChatSupport {
    static final String USERSPACE = "nonghe::im:mw::userspace::";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ChatService> service;
    private int startId;
    String me;
    String myToken;
    /** The launcher badge the app set last, -1 before any. */
    static volatile int badge;

    ChatSupport() throws Exception {
        resetStatics();
    }

    /** The chat code keeps its socket, DAOs and player in statics; each test starts them afresh. */
    static void resetStatics() throws Exception {
        MessageDao.instance = null;
        ContactsDao.instance = null;
        DatabaseHelper.instance = null;
        Field notify = NotifyUtils.class.getDeclaredField("notifyUtils");
        notify.setAccessible(true);
        notify.set(null, null);
        Field socket = SoctetUtils.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        Socket old = (Socket) socket.get(null);
        if (old != null) {
            old.off();
            old.close();
            socket.set(null, null);
        }
        SoctetUtils.cleanSession = 0;
        IMCon.RUNTOPIC = "";
        MsgAdapter.HEADER_POSITION = -1;
        MsgAdapter.playMsgId = null;
        AudioPlayListener.isPlaying = false;
        AudioPlayListener.currentPlayListener = null;
        MediaManager.release();
        // ShortcutBadger finds no launcher under Robolectric; a recording one takes its place
        badge = -1;
        Field badger = ShortcutBadger.class.getDeclaredField("sShortcutBadger");
        badger.setAccessible(true);
        badger.set(null, new Badger() {
            @Override
            public void executeBadge(Context context, ComponentName componentName, int count) {
                badge = count;
            }

            @Override
            public List<String> getSupportLaunchers() {
                return null;
            }
        });
    }

    static SigninBean signIn() throws Exception {
        return ServerSupport.signIn(ServerSupport.newMobile());
    }

    /** Signs the app's user in and stores the session the way the sign-in screen does. */
    void signInMe() throws Exception {
        SigninBean s = signIn();
        me = s.getUser().get_id();
        myToken = s.getSsoToken();
        SPUtils.putString(app, "_id", me);
        SPUtils.putString(app, "ssoToken", myToken);
    }

    /** Starts the chat service's login and waits until its own profile came back over the socket. */
    void loginService() throws Exception {
        ChatService.loginStartService(app, me);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContactsDao.getContactsDao(app, me).getContactById(me) != null;
            }
        });
    }

    /** Does what the system does with startService: hands each command to the one ChatService. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!ChatService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(ChatService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void waitFor(Callable<Boolean> cond) throws Exception {
        waitFor(cond, 20);
    }

    void waitFor(Callable<Boolean> cond, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Lets the service and the main looper run for rounds of 10 ms. */
    void settle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    JSONObject frame(final Peer peer, final int msgType) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JSONObject f;
                while ((f = peer.frames.poll()) != null) {
                    if (f.getIntValue("msgType") == msgType) {
                        found[0] = f;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.server.log"))), StandardCharsets.UTF_8);
    }

    /** How often the server let the app's user in (the app's clientId starts with "android"). */
    int appLogins() throws Exception {
        return serverLog().split("IM login " + me + " clientId=android").length - 1;
    }

    void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        resetStatics();
    }

    /**
     * Android copies a broadcast's intent when it is sent; Robolectric hands receivers the sender's object later, so
     * the service's reused intent would arrive already overwritten by its next broadcast.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class CopyingBroadcasts extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** Android copies a notification when it is posted; the app reuses one builder, which hands out one object. */
    @Implements(NotificationManager.class)
    public static class CopyingNotifications extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification.clone());
        }
    }

    /** Another party on the gateway: a second user, or the app's user on another device. */
    static final class Peer {
        final String id;
        final Socket socket;
        final LinkedBlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        volatile boolean closed;

        Peer(final String id, final String token, final int cleanSession) throws Exception {
            this.id = id;
            Socket.Options opts = new Socket.Options();
            opts.transports = new String[]{WebSocket.NAME};
            opts.path = "/im.longconn/gateway";
            socket = new Socket("ws://chat.example:80", opts);
            socket.on(Socket.EVENT_OPEN, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject payload = new JSONObject();
                    payload.put("version", "1.0.0");
                    payload.put("clientId", "test");
                    payload.put("username", USERSPACE + id);
                    payload.put("password", token);
                    payload.put("cleanSession", cleanSession);
                    JSONObject login = new JSONObject();
                    login.put("msgType", 1);
                    login.put("payload", payload);
                    socket.send(login.toJSONString());
                }
            });
            socket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    frames.add(JSON.parseObject((String) args[0]));
                }
            });
            socket.on(Socket.EVENT_CLOSE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    closed = true;
                }
            });
            socket.open();
        }

        static Peer signedIn() throws Exception {
            SigninBean s = signIn();
            return new Peer(s.getUser().get_id(), s.getSsoToken(), 0);
        }
    }
}
