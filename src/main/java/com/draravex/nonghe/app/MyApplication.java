/*
 * Runs app-wide setup at process start and holds the picked-image list that the picker adapter and
 * its preview share. onCreate clears that list, turns off logging and the share toasts, sets the
 * share platform keys, starts X5 web core setup, and registers for push. If a user id was saved
 * earlier, it also starts the chat service login. Push custom messages are reposted on the
 * EventBus as UMENGMSG events.
 */
package com.draravex.nonghe.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.apkfuns.logutils.LogUtils;
import com.draravex.nonghe.bean.EventResult;
import com.draravex.nonghe.bean.Execute;
import com.draravex.nonghe.util.PackageUtil;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.bean.IMCon;
import com.talvidex.nonghe.chat.service.ChatService;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends Application {

    /**
     * Held by reference, so whoever sets it and whoever reads it share one list.
     */
    private List<String> selectPicURL;

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public void onCreate() {
        super.onCreate();
        // Starts as null, which stays the value until a picker adapter stores its selection.
        this.setSelectPicURL(null);
        //禁止orhanobject
        LogUtils.getLogConfig().configAllowLog(false);
        //禁止Toast提示
        Config.IsToastTip = false;

        //微信
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        //QQ
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        initQbsdk();

        initPushAgent();

        LogUtils.tag("main").i("MyApplication loginStertService");
        // An empty default means no stored id, so the chat service is not started.
        String _id  = SPUtils.getString(this, Execute._ID, "");
        if(!TextUtils.isEmpty(_id)) {
            ChatService.loginStartService(this, _id);
        }

    }

    private void initPushAgent() {
        LogUtils.tag("main").i("initPushAgent");
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Lets push notifications appear while the app is in the foreground.
        mPushAgent.setNotificaitonOnForeground(true);
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                LogUtils.tag("main").i("deviceToken onSuccess:" + deviceToken);
                // The client id is derived from the device token and is kept only when non-empty,
                // both in the IMCon static and in preferences under "clientId".
                String clientId = PackageUtil.getClientId(getApplicationContext(),deviceToken);
                LogUtils.tag("main").i("clientId:" + clientId);
                if(!TextUtils.isEmpty(clientId)) {
                    IMCon.clientId = clientId;
                    SPUtils.putString(
                            getApplicationContext(),
                            "clientId",
                            clientId);
                }
            }
            @Override
            public void onFailure(String s, String s1) {
                LogUtils.tag("main").i("deviceToken onFailure s:" + s + "\n" + s1);
            }
        });

        String registrationId = mPushAgent.getRegistrationId();
        LogUtils.tag("main").i("registrationId:" + registrationId);

        UmengMessageHandler messageHandler = new UmengMessageHandler(){
            /**
             * 自定义消息的回调方法
             * */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // A new Handler binds to the calling thread's looper, so the post runs on that
                // thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.tag("main").i("uMessage.custom:" + msg.custom);
                        // Subscribers receive the message's custom text as the event message,
                        // tagged with the UMENGMSG action.
                        EventBus.getDefault().post(new EventResult(EventResult.EventAction_UMENGMSG, msg.custom));
                    }
                });
            }
        };
        mPushAgent.setMessageHandler(messageHandler);
    }

    private void initQbsdk() {
        //搜集本地tbs内核信息并上报服务器，服务器返回结果决定使用哪个内核。
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                LogUtils.tag("main").i("腾讯x5内核加载：" + isX5Core);
            }
            @Override
            public void onCoreInitFinished() {

            }
        };
        // The callback only logs whether the X5 core loaded; core init finishing triggers nothing.
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    public List<String> getSelectPicURL() {
        return selectPicURL;
    }

    public void setSelectPicURL(List<String> selectPicURL) {
        this.selectPicURL = selectPicURL;
    }
}
