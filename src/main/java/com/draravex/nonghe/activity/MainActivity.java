/*
 * Hosts the app's web pages in a Tencent X5 WebView and links them to native features through a
 * JavaScript object named nongheandroid. A page calls execute with JSON holding action, execution
 * and params; some actions return a string at once, while others start native work whose result
 * later comes back through webAppCallback as javascript:app.callback, tagged with the execution
 * value kept in a static field. Events the page did not ask for (network changes, IM and push
 * messages, the back key, native errors) go to javascript:app.notify instead. Every injected
 * string first passes through escapeJsString. While a site page loads, a 45-second watchdog shows
 * the retry screen unless the page calls trigger("h5ready"). Receivers and the EventBus
 * subscription are registered in init and released in onDestroy.
 */
package com.draravex.nonghe.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.apkfuns.logutils.LogUtils;
import com.draravex.nonghe.R;
import com.draravex.nonghe.app.MyApplication;
import com.draravex.nonghe.bean.EventResult;
import com.draravex.nonghe.bean.PreviewBean;
import com.draravex.nonghe.payment.alipay.AliPayUtil;
import com.draravex.nonghe.payment.wxpay.WXPayUtil;
import com.draravex.nonghe.qrcode.CaptureActivity;
import com.draravex.nonghe.util.HttpUtil;
import com.draravex.nonghe.util.ICallBack;
import com.draravex.nonghe.util.ImageLoader;
import com.draravex.nonghe.util.JsonUtils;
import com.draravex.nonghe.util.LocationUtils;
import com.draravex.nonghe.util.PackageUtil;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.draravex.nonghe.widget.SelectPicPopupWindow;
import com.draravex.nonghe.widget.SharePopupWindow;
import com.baidu.mobstat.StatService;
import com.talvidex.nonghe.chat.ChatActivity;
import com.talvidex.nonghe.chat.ConvrActivity;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.DatabaseHelper;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.receiver.MsgReceiver;
import com.talvidex.nonghe.chat.receiver.NetBroadcastReceiver;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.SoctetUtils;
import com.talvidex.nonghe.chat.utils.TimeUtil;
import com.squareup.picasso.Picasso;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods such as setTranslucentStatus and verifyStoragePermissions, verfyCAMERAPermissions and
 * verfyLOCATIONPermissions are called without a qualifier and are not defined in this class, so
 * they come from BaseActivity.
 */
public class MainActivity extends BaseActivity {
    /**
     * onActivityResult tells results apart by these request codes, so each code must stay
     * distinct. The camera code is 2, and no code uses 1.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;// 选择图片
    private static final int REQUEST_CODE_CAPTURE_CAMERA_ORIGINAL = 2;// 照相机
    private static final int REQUEST_CODE_DISCERN_QRCODE = 3;// 识别二维码
    private static final int REQUESTCODE_CUTTING = 4;// 相片裁剪后返回图片

    /**
     * Set from the count param of a chooseImage request and passed to GalleryActivity under
     * "count" when the user picks from the album.
     */
    private int photoCount = 0;// 拍照或者选取的图片数量
    /**
     * The first page to load. readUrlExtra may replace it, and it runs in initOther before
     * initWebView loads this field.
     */
    private String webViewUrl = HttpUtil.webViewUrl;

    private Context context;
    private LinearLayout layout_timeout;
    private TextView tv_network_tryagain;
    private ImageView iv_timeout;
    private ImageView splash;
    private WebAppInterface webAppInterface;
    private NetBroadcastReceiver netBroadcastReceiver;
    /**
     * Message codes for WindowHandler: DARK dims the window to alpha 0.6 while a bottom popup is
     * open, and LIGHT sets it back to 1.
     */
    private static final int WINDOW_ALPHA_LIGHT = 0;
    private static final int WINDOW_ALPHA_DARK = 111;
    /**
     * Both handlers are created when the activity object is built, which happens on the main
     * thread. Runnables posted to them therefore run on the main thread, where WebView calls must
     * be made.
     */
    private WindowHandler windowHandler = new WindowHandler(this);
    private HttpHandler httpHandler = new HttpHandler(this);

    /**
     * Each of these fields holds the execution token of the most recent request of its kind. It is
     * read back when the async result arrives, so only the latest pending request of each kind can
     * be answered.
     */
    private static String chooseImage_Execution = null;
    private static String wechatPayment_Execution = null;
    private static String aliPayment_Execution = null;
    private static String bindWechat_Execution = null;
    public static String share_Execution = null;

    private String cookieStr;
    /**
     * Holds "h5ready" once the current page has reported readiness through trigger, and ""
     * otherwise. It is reset at each site page start, on load errors and when a new URL is loaded
     * from an intent, and the load watchdog reads it.
     */
    private String webPageReady = "";
    /**
     * Holds the text "true" or "false" and is compared with equals. execute resets it to "false",
     * and webAppChooseImage then overwrites it with the request's crop param. onActivityResult
     * uses it to decide whether a picked or captured image goes through ClipActivity first.
     */
    private String crop = "false";// 剪切判断

    // 原图
    private static String ORIGINALPHOTO = "";

    // 包含各项数据管理
    private MyApplication application;

    private WebView webview;
    /**
     * Registered in initMsgReceivr and unregistered in onDestroy.
     */
    MsgReceiver msgReceiver;// 消息接收器

    /**
     * Built with httpHandler, so upload progress, success and failure messages from HttpUtil reach
     * HttpHandler.handleMessage on the main thread.
     */
    private HttpUtil httpUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because initView looks up the views in it.
        setContentView(R.layout.activity_main);
        setTranslucentStatus(false);
        init();
    }

    /**
     * Order matters here. mShareAPI is needed by onActivityResult and bindWechat. initView finds
     * the views, and initOther creates webAppInterface and reads the start URL. initWebView then
     * registers the interface and loads the page. The receivers come last because their callbacks
     * touch the WebView.
     */
    private void init() {
        mShareAPI = UMShareAPI.get(this);
        initView();
        initOther();
        initWebView();
        initMsgReceivr();
        registerNetReceiver();
    }

    private void initView() {
        // Pairs with the unregister in onDestroy. It lets payment and push results posted as
        // EventResult reach onEventMainThread.
        EventBus.getDefault().register(this);
        application = (MyApplication) getApplication();
        // The application context is kept so that preferences, DAO lookups and toasts made from
        // bridge threads do not hold this activity.
        context = getApplicationContext();

        webview = (WebView) findViewById(R.id.webview);

        splash = (ImageView) findViewById(R.id.splash);
        layout_timeout = (LinearLayout) findViewById(R.id.layout_timeout);
        tv_network_tryagain = (TextView) findViewById(R.id.tv_network_tryagain);

        iv_timeout = (ImageView) findViewById(R.id.iv_timeout);
        iv_timeout.setBackgroundResource(R.drawable.timeoutanim);
        // The retry spinner. The timeout layout's click listener starts it, and it stops after the
        // 4100 ms recheck.
        timeout_anim = (AnimationDrawable) iv_timeout.getBackground();

        LogUtils.tag("main").i("Build.VERSION.SDK_INT:"+ Build.VERSION.SDK_INT);
        // Remote debugging of the page only in a debuggable build
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


    }


    /**
     * Splash refresh, web version check and app update check run only when a network is present at
     * startup. The bridge object and the start URL are always set up.
     */
    private void initOther() {
        httpUtil = new HttpUtil(httpHandler);
        // 检测网络是否豪通
        if (HttpUtil.isNetWorkConn(this)) {
            splashUpdate();// 更新splash
            setWebVersion();// 更新html
            // false here marks the background check made on every launch. The page's checkUpdate
            // action calls the same method with true through forceUpdate.
            httpUtil.appUpdateChecher(this, false);// 默认更新检测
        }
        // Must exist before initWebView, which passes it to addJavascriptInterface.
        webAppInterface = new WebAppInterface(getApplicationContext());
        readUrlExtra();// 读取启动参数中的url
        verfyLOCATIONPermissions(this);
    }

    /**
     * 实例化webview
     */
    private void initWebView() {
        // Any exception during setup is only printed, so the activity stays open but the page may
        // not load.
        try {
            // ------------------------------ 初始化webview
            String USERAGENT = PackageUtil.getHandSetInfo(getApplicationContext());
            LogUtils.tag("main").i("USERAGENT:"+USERAGENT);
            WebSettings setting = webview.getSettings();
            setting.setJavaScriptEnabled(true);
            setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
            setting.setAllowFileAccess(true);
            setting.setTextSize(WebSettings.TextSize.NORMAL);
            // 设置webview缓存策略
            setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            setting.setDatabaseEnabled(true);
            // The web database and the application cache share one directory under the app's
            // private files.
            String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
            setting.setDatabasePath(cacheDirPath);
            setting.setAppCachePath(cacheDirPath);
            setting.setAppCacheEnabled(true);
            setting.setUserAgentString(USERAGENT);

            setting.setPluginsEnabled(true);

            // Pages reach this bridge as window.nongheandroid. onPageFinished registers it again
            // after each load.
            webview.addJavascriptInterface(webAppInterface, "nongheandroid");
            webview.setWebViewClient(new NongheWebClient());
            webview.loadUrl(webViewUrl);
            // Shows the splash over the WebView at once (zero duration). It stays until
            // trigger("h5ready") or onReceivedError fades it to 0.
            splash.animate().alpha(255).setDuration(0);

            // 隐藏QQ浏览器标识
            getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs on every layout pass of the window. It searches for a view whose text
                    // contains that label and hides the first match, so a label that appears later
                    // is caught too.
                    ArrayList<View> outView = new ArrayList<View>();
                    getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                    if (outView != null && outView.size() > 0) {
                        outView.get(0).setVisibility(View.GONE);
                    }
                }
            });

            /**
             * 判断网络连接问题 无网络
             */
            if (!HttpUtil.isNetWorkConn(this)) {
                layout_timeout.setVisibility(View.VISIBLE);
            }

            // Tapping the retry screen shows the animation, hides the retry text and checks the
            // network after 4100 ms. If a network is present, the screen is hidden and the page
            // reloads. If not, the retry text comes back with a toast.
            layout_timeout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 开启动画
                    timeout_anim.start();
                    tv_network_tryagain.setVisibility(View.INVISIBLE);
                    httpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            timeout_anim.stop();
                            if (HttpUtil.isNetWorkConn(MainActivity.this)) {
                                layout_timeout.setVisibility(View.GONE);
                                webview.reload();
                            } else {
                                tv_network_tryagain.setVisibility(View.VISIBLE);
                                Toast.makeText(MainActivity.this, "请检查您的网络是否连接...", Toast.LENGTH_SHORT).show();
                            }
                            httpHandler.removeCallbacks(this);
                        }
                    }, 4100);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IM messages arrive as a broadcast with this custom action. Only messages flagged foreground
     * == 1 whose payload is a Message_bean are forwarded, and only when a user _id is stored,
     * because the MessageDao is opened per user. The count from getSeenNum goes into the notify
     * JSON.
     */
    private void initMsgReceivr() {
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draravex.im.RECEIVER");
        registerReceiver(msgReceiver, intentFilter);// 动态注册消息接收器
        msgReceiver.setOnMsgListener(new MsgReceiver.OnMsgListener() {
            @Override
            public void ReceiveMsg(int foreground, Object o) {// foreground判断前后台

                if (foreground == 1 && o instanceof Message_bean) {// 前台操作
                    Message_bean message = (Message_bean) o;
                    String IM_messageType = message.getMsgType();
                    String _id = SPUtils.getString(context, "_id", "");
                    if (!TextUtils.isEmpty(_id)) {
                        MessageDao messageDao = MessageDao.getMessageDao(context, _id);
                        int seenNum = messageDao.getSeenNum();

                        final String imMsgNotifyCall = JsonUtils.getIMMsgNotifyCall(IM_messageType, seenNum);
                        LogUtils.tag("main").i("imMsgNotifyCall:"+imMsgNotifyCall);
                        // The listener may not run on the main thread, so loadUrl is posted to
                        // httpHandler, which runs on the main thread.
                        httpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                webview.loadUrl("javascript:app.notify('" + escapeJsString(imMsgNotifyCall) + "');");
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * 读取启动参数中的url
     */
    private void readUrlExtra() {
        // An extra named "url" replaces the start page only if it passes isURLConform. Other
        // values, a missing extra or a missing bundle leave HttpUtil.webViewUrl in place.
        Bundle bun = getIntent().getExtras();
        if (bun != null) {
            final String value = bun.getString("url");
            if (JsonUtils.isURLConform(value)) {
                webViewUrl = value;
                webPageReady = "";
            }
        }
    }

    /**
     * Listens for connectivity broadcasts and forwards each change to the page as an app.notify
     * call built from the connected flag and the network type. runOnUiThread is used because
     * loadUrl must run on the main thread.
     */
    private void registerNetReceiver() {
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        netBroadcastReceiver = new NetBroadcastReceiver();
        registerReceiver(netBroadcastReceiver, filter);
        netBroadcastReceiver.setNetContentListener(new NetBroadcastReceiver.NetContentListener() {

            // 自定义接口
            @Override
            public void netContent(final boolean isNetConnected, String mobileOrWifi) {
                final String netWorkNotifyCall = JsonUtils.getNetWorkNotifyCall(isNetConnected, mobileOrWifi);
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        webview.loadUrl("javascript:app.notify('" + escapeJsString(netWorkNotifyCall) + "');");
                    }
                });

            }
        });
    }

    /**
     * 收起软键盘
     */
    public void hideInputMethod(Activity activity) {

        // Does nothing when no view has focus. Otherwise it asks the input method manager to hide
        // the keyboard for that view's window.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles only the first back press, where the repeat count is 0. Site pages get a "back"
     * notify and decide for themselves, while any other page goes back in WebView history.
     * Returning true means the back key never closes the activity; the page's "quit" action does
     * that.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            // 本站页面把返回键交给网页处理,其他页面直接回退
            if (JsonUtils.isURLConform(webview.getUrl())) {
                String backCall = JsonUtils.getBackCall("back");
                webview.loadUrl("javascript:app.notify('" + escapeJsString(backCall) + "');");
                LogUtils.tag("main").i("onKeyDown*******");
            } else {
                webview.goBack();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 分享回调
        mShareAPI.onActivityResult(requestCode, resultCode, data);
        LogUtils.tag("main").i("resultCode:"+resultCode);
        LogUtils.tag("main").i("requestCode:"+requestCode);
        // On any result other than RESULT_OK, only the album and camera requests report "cancel"
        // to the page. A cancelled scan or crop sends nothing back.
        if (Activity.RESULT_OK != resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                case REQUEST_CODE_CAPTURE_CAMERA_ORIGINAL:
                    String callbackStr = JsonUtils.getWebViewCallbackJson("chooseImage", "cancel", chooseImage_Execution);
                    webAppCallback(callbackStr);
                    break;

                default:
                    break;
            }

        } else {

            switch (requestCode) {
                case REQUEST_CODE_PICK_IMAGE:
                    try {
                        List<String> imgeSelected = application.getSelectPicURL();
                        LogUtils.tag("main").i("crop:"+crop);
                        // With crop on, only the first selected image goes to ClipActivity, and
                        // its result comes back under REQUESTCODE_CUTTING. An empty or null
                        // selection sends no reply.
                        if (crop.equals("true")) {// crop true
                            String path;
                            if (imgeSelected != null && imgeSelected.size() > 0) {
                                path = imgeSelected.get(0);
                                startCropPic(path);
                            }

                        } else {// crop false
                            // With crop off, every path the album left in
                            // application.getSelectPicURL() is returned to the page in one success
                            // callback.
                            JSONObject jsonObject = JsonUtils.getChooseImageResult(imgeSelected);
                            String callbackStr = JsonUtils.getWebViewCallbackJson("chooseImage", "success", chooseImage_Execution, jsonObject);
                            LogUtils.tag("main").i("callbackJson:"+callbackStr);
                            webAppCallback(callbackStr);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        webAppErr(getClass().getName(), "onActivityResult", e.toString());
                    }

                    break;
                case REQUEST_CODE_CAPTURE_CAMERA_ORIGINAL:

                    try {
                        List<String> selectPicURL = new ArrayList<String>();
                        // ORIGINALPHOTO is the file path that takePhoto gave to the camera. If it
                        // is empty, the method returns without any callback.
                        if (ORIGINALPHOTO != null) {

                            if (ORIGINALPHOTO.length() == 0) {
                                return;
                            }

                            if (crop.equals("true")) {
                                startCropPic(ORIGINALPHOTO);
                            } else {
                                selectPicURL.add(ORIGINALPHOTO);
                                JSONObject jsonObject = JsonUtils.getChooseImageResult(selectPicURL);
                                String callbackStr = JsonUtils.getWebViewCallbackJson("chooseImage", "success", chooseImage_Execution, jsonObject);
                                webAppCallback(callbackStr);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        webAppErr(getClass().getName(), "onActivityResult", e.toString());
                    }

                    break;
                case REQUEST_CODE_DISCERN_QRCODE:// 解析识别二维码
                    try {
                        Bundle bundle = data.getExtras();
                        String result = (String) bundle.get("result");

                        // A scanned text is loaded only if it passes the same site URL check used
                        // for start URLs. Anything else gets a toast, and the page is not told.
                        if (JsonUtils.isURLConform(result)) {
                            webview.loadUrl(result);
                        } else {
                            Toast.makeText(this, "格式不符合，请重新扫描。", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        webAppErr(getClass().getName(), "onActivityResult", e.toString());
                    }
                    break;
                case REQUESTCODE_CUTTING:// 裁剪图片返回

                    try {
                        Bundle bundle = data.getExtras();
                        // ClipActivity returns the cropped file's path under "clippath", and it is
                        // sent as a single-image chooseImage success.
                        String clipresult = (String) bundle.get("clippath");

                        List<String> imgeSelecteList = new ArrayList<String>();
                        imgeSelecteList.add(clipresult);

                        JSONObject jsonObject = JsonUtils.getChooseImageResult(imgeSelecteList);
                        String callbackStr = JsonUtils.getWebViewCallbackJson("chooseImage", "success", chooseImage_Execution, jsonObject);

                        webAppCallback(callbackStr);

                    } catch (Exception e) {
                        e.printStackTrace();
                        webAppErr(getClass().getName(), "onActivityResult", e.toString());
                    }

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 照相机
     */
    public void takePhoto() {
        // The photo is written to external storage at /nonghe/image/nonghe_<current millis>.jpg.
        // The path is kept in ORIGINALPHOTO so onActivityResult can find the file, because the
        // camera is asked to write to that file and not to return the image data.
        verfyCAMERAPermissions(this);
        Intent intent;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 存在sd卡

                intent = new Intent();
                String fileDir = Environment.getExternalStorageDirectory() + "/nonghe/image";
                File dir = new File(fileDir);
                if (!dir.exists()) {
                    dir.mkdirs();// 创建照片的存储目录
                }

                ORIGINALPHOTO = fileDir + "/" + "nonghe_" + System.currentTimeMillis() + ".jpg";

                if (ORIGINALPHOTO.length() != 0) {
                    // 指定开启系统相机的Action
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ORIGINALPHOTO)));
                    // 启动系统相机
                    startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA_ORIGINAL);
                }
            } else {
                Toast.makeText(MainActivity.this, R.string.check_sdcare, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this.context, "请检查是否开启照相机权限…", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 扫描
     */
    private void startScan() {
        // The scanner's text comes back in onActivityResult under REQUEST_CODE_DISCERN_QRCODE.
        verfyCAMERAPermissions(this);
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_DISCERN_QRCODE);
    }

    /**
     * 预览
     */
    private void previewImage(JSONObject paramsjsonObj) {

        // fastjson maps the params JSON onto PreviewBean fields by name. The bean is passed to
        // PreviewActivity as a Parcelable under "Preview".
        String params = paramsjsonObj.toString();
        LogUtils.tag("main").i("params:"+params);

		PreviewBean previewBean = JSON.parseObject(params,PreviewBean.class);

        Intent intent = new Intent(this, PreviewActivity.class);
        Bundle bundle = new Bundle();
        LogUtils.tag("main").i(previewBean);
        bundle.putParcelable("Preview", previewBean);// 把预览参数作为intent的传递参数
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * @param paramsjsonObj 登录信息,用于保存
     */
    private void loginInit(JSONObject paramsjsonObj) {
        // The old token and user keys are removed before the new values are written. The user key
        // is removed here but not written again below.
        SPUtils.removeKey(context, "ssoToken", "user");
        String ssoToken = JsonUtils.getJsonValue(paramsjsonObj, "ssoToken");
        SPUtils.putString(context, "ssoToken", ssoToken);

        String user = JsonUtils.getJsonValue(paramsjsonObj, "user");
        LogUtils.tag("main").i("user:"+user);

        // user is itself a JSON string, so its fields are read from that string and not from the
        // params object.
        final String _id = JsonUtils.getJsonValue(user, "_id");
        LogUtils.tag("main").i("_id:"+_id);


        // 友盟统计登录
        MobclickAgent.onProfileSignIn(_id);

        String headImageUrl = JsonUtils.getJsonValue(user, "headImageUrl");

        String realname = JsonUtils.getJsonValue(user, "realname");
        String nickname = JsonUtils.getJsonValue(user, "nickname");

        // 保存ID值,可随时随地拿出来用于拼接用户关键字,key键值对
        SPUtils.putString(context, "_id", _id);

        // 当前用户保存到数据库
        Contacts_bean contact = new Contacts_bean(_id, realname, nickname, headImageUrl, TimeUtil.getNowTransformDateTime());
        // Reads back the _id just stored. It selects which user's contacts database receives the
        // new contact.
        String getSP_ID = SPUtils.getString(context, "_id", "");
        LogUtils.tag( "main").e("getSP_ID:" + getSP_ID);

        ContactsDao.getContactsDao(context, getSP_ID).addContect(contact);

        LogUtils.tag("main").i("MainActivity loginInit");
        // 有用户id才开启服务,否则不开启
        if (!TextUtils.isEmpty(_id)) {
            // 登陆开启服务
            ChatService.loginStartService(context, _id);

            // 设置角标
            MessageDao messageDao = MessageDao.getMessageDao(MainActivity.this, _id);
            int seenNum = messageDao.getSeenNum();
            ShortcutBadger.applyCount(MainActivity.this,seenNum);

        }

    }

    /**
     * @param paramsjsonObj 聊天对象信息
     */
    private void startChatActivity(JSONObject paramsjsonObj) {
        String target = JsonUtils.getJsonValue(paramsjsonObj, "target");

        String _id = JsonUtils.getJsonValue(target, "_id");
        String headImageUrl = JsonUtils.getJsonValue(target, "headImageUrl");

        String realname = JsonUtils.getJsonValue(target, "realname");
        String nickname = JsonUtils.getJsonValue(target, "nickname");

        // 用户的id保存到数据库
        Contacts_bean contact = new Contacts_bean(_id, realname, nickname, headImageUrl, TimeUtil.getNowTransformDateTime());
        String getSP_ID = SPUtils.getString(context, "_id", "");
        ContactsDao.getContactsDao(context, getSP_ID).addContect(contact);
        // 此时点击聊天直接切换到聊天页面即可

        Intent intent_chat = new Intent(this, ChatActivity.class);
        intent_chat.putExtra("topic", "nonghe::im:mw::userspace::" + _id);
        startActivity(intent_chat);
    }

    /**
     * Delivers an async result to the page as app.callback with one string argument. It calls
     * loadUrl directly, so callers on other threads post to a handler or the WebView first.
     */
    public void webAppCallback(final String callbackStr) {
        LogUtils.tag("main").i("callbackString:"+callbackStr);
        webview.loadUrl("javascript:app.callback('" + escapeJsString(callbackStr) + "');");
    }

    /**
     * 转义字符串,使其可作为单引号JS字符串字面量的内容
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * @param params 分享
     */
    public void webAppShare(final String params) {
        try {
            SharePopupWindow sharePopupWindow = new SharePopupWindow(MainActivity.this, params, umShareListener);
            sharePopupWindow.setOnShareCallBack(new SharePopupWindow.shareCallBack() {

                @Override
                public void getResult(final ShareAction shareAction) {
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            shareAction.share();//执行分享操作
                        }
                    });
                }
            });
            sharePopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            sharePopupWindow.showAtLocation(findViewById(R.id.main_layout), Gravity.BOTTOM, 0, 0);
            windowHandler.sendEmptyMessage(WINDOW_ALPHA_DARK);
            sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    windowHandler.sendEmptyMessage(WINDOW_ALPHA_LIGHT);
                }
            });
        } catch (Exception e) {
            webAppErr(getClass().getName(), "webAppShare", e.toString());
        }
    }

    /**
     * @param params 选择图片的方法
     */
    public void webAppChooseImage(JSONObject params) {

        try {
            verifyStoragePermissions(MainActivity.this);
            ImageLoader.getInstance(2, ImageLoader.Type.LIFO);
            crop = JsonUtils.getJsonValue(params, "crop");
            int count = params.getInt("count");
            LogUtils.tag("main").i("crop:"+crop);
            hideInputMethod(this);
            picPopupWindow = new SelectPicPopupWindow(this, new ItemsOnClick());
            picPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            picPopupWindow.showAtLocation(findViewById(R.id.main_layout), Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
            photoCount = count;
            windowHandler.sendEmptyMessage(WINDOW_ALPHA_DARK);
            picPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    windowHandler.sendEmptyMessage(WINDOW_ALPHA_LIGHT);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            webAppErr(getClass().getName(), "webAppShare", e.toString());
        }
    }

    /**
     * Returns the push SDK's registration id. The page receives it through getDeviceId.
     */
    public String getDeviceToken() {
        return PushAgent.getInstance(this).getRegistrationId();

    }

    /**
     * LocationUtils receives the execution token and returns a finished callback string. It is
     * posted to the main thread before it is injected.
     */
    public void getLocation(final String execution) {
        verfyLOCATIONPermissions(this);
        LocationUtils.getLocation(this, execution, new LocationUtils.OnLocationListener() {
            @Override
            public void reSend(final String result) {
                LogUtils.tag("main").i("getLocation result:"+result);
                httpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        webAppCallback(result);
                    }
                });
            }
        });

    }

    /**
     * Tells the page "restart", then fetches the server's web version. If it differs from the
     * stored one, the current URL is reloaded and the new version is stored. For example, stored
     * "1.2" and server "1.3" cause one reload and store "1.3". On first run the stored value is
     * "", so any version reloads once.
     */
    private void setWebVersion() {
        if (HttpUtil.isNetWorkConn(this)) {
            String restartCall = JsonUtils.getBackCall("restart");
            webview.loadUrl("javascript:app.notify('" + escapeJsString(restartCall) + "');");
            httpUtil.sendHttpRequest(HttpUtil.versionUrl, new ICallBack() {

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void getResult(String version_result) {

                    try {
                        JSONObject jsonobject = new JSONObject(version_result);
                        String versionWeb = JsonUtils.getJsonValue(jsonobject, "version");

                        String versionLocal = SPUtils.getString(
                                getApplicationContext(), "version", "");

                        if (!versionWeb.equals(versionLocal)) {
                            String url = webview.getUrl();
                            webview.loadUrl(url);
                            SPUtils.putString(getApplicationContext(), "version", versionWeb);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Rechecks the web version each time the activity returns from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (HttpUtil.isNetWorkConn(this)) {
            setWebVersion();
        }
    }

    /**
     * Releases what init registered: the EventBus subscription and both receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(msgReceiver);
        unregisterReceiver(netBroadcastReceiver);
        MobclickAgent.onKillProcess(context);
    }

    /**
     * EventBus事件回调
     *
     * @param msg 事件
     */
    @Subscribe
    public void onEventMainThread(final EventResult msg) {
        switch (msg.getEventAction()) {
            case "WXPay":
                final String wechatPayResult = msg.getEventMsg();
                String wxPaymentResult = JsonUtils.getWXPaymentResult(wechatPayResult, wechatPayment_Execution);
                webAppCallback(wxPaymentResult);
                break;
            case "UMENGMSG":
                final String msgText = msg.getEventMsg();
                webAppUmengMsg(msgText);
                break;
            case "AliPay":
                final String aliPayResult = msg.getEventMsg();
                String aliPaymentResult = JsonUtils.getAliPaymentResult(aliPayResult, aliPayment_Execution);
                webAppCallback(aliPaymentResult);
            break;
        }
    }

    private void webAppUmengMsg(String msgText) {
        String msgNotifyCall = JsonUtils.getMsgNotifyCall(msgText);
        webview.loadUrl("javascript:app.notify('" + escapeJsString(msgNotifyCall) + "');");
    }

    /**
     * Can be called from any thread, because the work is posted to the WebView. It reports the
     * class, action and message, together with the handset info, to the page as an app.notify
     * error.
     */
    private void webAppErr(final String className, final String actionName, final String errMsg) {
        webview.post(new Runnable() {
            @Override
            public void run() {
                String packageVersion = PackageUtil.getHandSetInfo(getApplicationContext());
                String msgErrorCall = JsonUtils.getMsgErrorCall(className, actionName, errMsg, packageVersion);
                String url = "javascript:app.notify('" + escapeJsString(msgErrorCall) + "');";
                webview.loadUrl(url);
            }
        });
    }

    /**
     * Shows the splash image saved by an earlier download, if its file exists. It then downloads a
     * new one, whose name is stored under "splash" for the next launch. With no stored name,
     * string concatenation produces a path ending in "null".
     */
    private void splashUpdate() {
        String splashImagePre = Environment
                .getExternalStorageDirectory()
                + "/nonghe/splash/";
        // 获取本地splash图片名称
        String localSplashImageName = SPUtils.getString(
                getApplicationContext(), "splash", null);

        // 如果存在splash图片,则加载图片
        File file = new File(splashImagePre + localSplashImageName);
        if (file.exists()) {
            Picasso.with(this)
                    .load(new File(splashImagePre + localSplashImageName))
                    .error(R.drawable.loader).into(splash);
        }

        // 下载splash图片
        httpUtil.downLoadSplashImage(new ICallBack() {
            @Override
            public void getResult(String result) {
                SPUtils.putString(getApplicationContext(), "splash", result);
            }
        });
    }

    /**
     * Called for the page's checkUpdate action. It passes true, where the startup check in
     * initOther passes false.
     */
    private void forceUpdate() {
        httpUtil.appUpdateChecher(this, true);

    }

    /**
     * The object exposed to pages as nongheandroid. Its methods are called on the WebView's bridge
     * thread, so UI work inside them is posted to the main thread.
     */
    public class WebAppInterface {
        Context context;

        public WebAppInterface(Context c) {
            context = c;
        }

        /**
         * "h5ready" is the only event that is recognised. It marks the page ready, which stops the
         * load watchdog from firing, and hides the splash. Any other event name is ignored.
         */
        @JavascriptInterface
        public void trigger(final String eventName) {
            try {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if ("h5ready".equals(eventName)) {
                            webPageReady = "h5ready";
                            if (splash != null && splash.getAlpha() != 0) {
                                splash.animate().alpha(0).setDuration(0);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 网页调用的统一入口
        @JavascriptInterface
        public String execute(String executeJson) {

            String callbackMsg = "";
            String action = "";
            try {

                executeJson = JsonUtils.JsonFormatting(executeJson);
                JSONObject newJsonObj = new JSONObject(executeJson);
                action = JsonUtils.getJsonValue(newJsonObj, "action");
                // 含登录令牌的请求不写入日志
                if (!"setSSOToken".equals(action)) {
                    LogUtils.tag("main").i("executeJson:"+executeJson);
                }
                String execution = JsonUtils.getJsonValue(newJsonObj, "execution");
                JSONObject params = JsonUtils.getJSONObject(newJsonObj, "params");
                // The logged-in user's id, or "" when no user is logged in. getSSOToken and
                // chatInfo depend on it.
                String _id = SPUtils.getString(context, "_id", "");

                switch (action) {
                /*--------------初始化操作--------------*/
                    case "setSSOToken":// 登录成功后SSOToken与和userJson
                        loginInit(params);
                        break;
                    case "getSSOToken":// 获取SSOToken
                        // 假设id无效,SSToken也无效
                        if ("".equals(_id)) {
                            SPUtils.removeKey(context, "ssoToken");
                            LogUtils.tag("main").i("_id为空");
                        }
                        // The token is returned directly to the page as the result of execute.
                        callbackMsg = SPUtils.getString(context, "ssoToken", "");
                        break;

                    case "clearSSOToken":// 清除SSOToken
                        // Logs out. It removes the token, user and _id keys and drops the cached
                        // DAO and database helper instances, so the next lookup opens the next
                        // user's data. It also closes the chat socket and clears the launcher
                        // badge.
                        SPUtils.removeKey(context, "ssoToken", "user", "_id");
                        MessageDao.instance = null;
                        ContactsDao.instance = null;
                        DatabaseHelper.instance = null;
                        SoctetUtils.getSocket().close();
                        ShortcutBadger.applyCount(context, 0);//清空角标
                        break;

                    case "getDeviceId":// 消息推送的deviceToken
                        callbackMsg = getDeviceToken();
                        break;
                    case "version":// 返回版本号
                        callbackMsg = PackageUtil.getPackageVersion(context);
                        break;
                    case "appConfig":// 返回版本号、系统版本及厂商
                        String versionCode = PackageUtil.getPackageVersion(context);
                        String SDKVersion = Build.VERSION.SDK_INT + "";
                        callbackMsg = JsonUtils.getAppConfig(versionCode, SDKVersion, "25", Build.MANUFACTURER, execution);
                        break;

                    case "chooseImage":// 选择图片
                        // Reset before webAppChooseImage reads the crop param again.
                        crop = "false";
                        chooseImage_Execution = execution;
                        // The bridge calls on its own thread; the popup is made and shown on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webAppChooseImage(params);
                            }
                        });
                        break;
                    case "preview":// 预览
                        previewImage(params);
                        break;
                    case "uploadImage":// 上传图片
                        // The upload runs inside HttpUtil. Its progress and result come back
                        // through httpHandler as strings for webAppCallback.
                        httpUtil.uploadFile(params, SPUtils.getString(context, "ssoToken", ""), execution);
                        break;
                    case "share":// 分享
                        LogUtils.tag("main").i("share：" + params.toString());
                        share_Execution = execution;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webAppShare(params.toString());
                            }
                        });
                        break;
                    case "wechatPayment":// 微信支付
                        Toast.makeText(context, "正在开启支付...", Toast.LENGTH_SHORT).show();
                        wechatPayment_Execution = execution;
                        // The payment result returns later as an EventBus "WXPay" event and is
                        // matched with wechatPayment_Execution.
                        new WXPayUtil().WXpay(MainActivity.this, params.toString());
                        break;
                    case "aliPayment"://支付宝支付
                        aliPayment_Execution = execution;
                        // The result returns as an EventBus "AliPay" event and is matched with
                        // aliPayment_Execution.
                        new AliPayUtil().AliPay(MainActivity.this,params.toString());
                        break;
                    case "scan":// 扫描二维码
                        startScan();
                        break;
                    case "tel":// 打电话
                        // ACTION_DIAL only opens the dialer with the number filled in. It does not
                        // place the call.
                        Intent intent_tel = new Intent("android.intent.action.DIAL",
                                Uri.parse("tel:" + JsonUtils.getJsonValue(params, "telephoneNumber")));
                        startActivity(intent_tel);
                        break;
                    case "checkUpdate":
                        forceUpdate();
                        break;
                    case "quit":
                        MainActivity.this.finish();
                        break;
                /*--------------聊天操作--------------*/
                    case "chat":// 聊天
                        startChatActivity(params);
                        break;
                    case "chatHistory":// 聊天记录
                        Intent intent_chathistory = new Intent(MainActivity.this, ConvrActivity.class);
                        // SINGLE_TOP reuses ConvrActivity if it is already on top, instead of
                        // stacking a second copy.
                        intent_chathistory.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent_chathistory);
                        break;
                    case "chatInfo":// 登陆聊天信息
                        if (!TextUtils.isEmpty(_id)) {
                            MessageDao messageDao = MessageDao.getMessageDao(context, _id);
                            // Answers synchronously from the current user's message store. It
                            // returns "" when no user is logged in.
                            callbackMsg = messageDao.getChatInfo();
                        }
                        break;
                /*--------------第三方绑定操作--------------*/
                    case "bindWechat":// 微信授权绑定
                        bindWechat_Execution = execution;

                        // Posted to the WebView so the install check and the login screen start on
                        // the UI thread. Success, failure and cancel are reported through
                        // umAuthListener.
                        webview.post(new Runnable() {
                            @Override
                            public void run() {

                                if (UMShareAPI.get(context).isInstall(MainActivity.this, SHARE_MEDIA.WEIXIN)) {
                                    mShareAPI.doOauthVerify(MainActivity.this, SHARE_MEDIA.WEIXIN, umAuthListener);
                                } else {
                                    Toast.makeText(context, "您没有安装微信", Toast.LENGTH_SHORT).show();
                                    String resultWX = JsonUtils.getWebViewCallbackJson("bindWechat", "fail", bindWechat_Execution);
                                    webAppCallback(resultWX);
                                }
                            }
                        });
                        break;

                    case "getLocation"://获取地理位置
                        getLocation(execution);
                        break;

                    /*--------------SharedPreferences储存操作--------------*/
                    case "getStorageItem":// 提取数据
                        // These three actions read and write the same SPUtils store the native
                        // code uses for keys such as ssoToken, _id, version and splash. A page key
                        // with one of those names changes native behavior.
                        String gsikey = JsonUtils.getJsonValue(params, "key");
                        callbackMsg = SPUtils.getString(context, gsikey, "");
                        break;
                    case "setStorageItem":// 保存数据
                        String ssikey = JsonUtils.getJsonValue(params, "key");
                        String ssivalue = JsonUtils.getJsonValue(params, "value");
                        LogUtils.tag("ssikey:" + ssikey);
                        LogUtils.tag("ssivalue:" + ssivalue);
                        SPUtils.putString(context, ssikey, ssivalue);
                        break;

                    case "removeStorageItem":// 删除数据
                        String rsikey = JsonUtils.getJsonValue(params, "key");
                        SPUtils.removeKey(context, rsikey);
                        break;
                    default:
                        // An unknown action is reported to the page as an error, and execute
                        // returns "".
                        webAppErr(getClass().getName(), "WebAppInterface_execute", "No matching action");
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                webAppErr(getClass().getName(), "WebAppInterface_execute", e.toString());
            }

            // 登录令牌不写入日志
            if (!"getSSOToken".equals(action)) {
                LogUtils.tag("main").i("callbackMsg:"+callbackMsg);
            }
            return callbackMsg;
        }
    }

    /**
     * Decides which URLs the WebView loads, shows the retry screen on load errors and runs the
     * h5ready watchdog for site pages.
     */
    private class NongheWebClient extends WebViewClient {

        /**
         * Milliseconds a site page has to report h5ready: 45 × 1000 = 45000, or 45 seconds.
         */
        private int timeout = 45 * 1000;
        /**
         * Created together with the client in initWebView on the main thread, so the watchdog
         * runnables run there.
         */
        private Handler handler = new Handler();

        public NongheWebClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean enterUrlScheme;

            if (JsonUtils.isOtherUrl(url)) {
                webview.stopLoading();
                enterUrlScheme = true;
            } else if (!JsonUtils.isURLConform(url)) {// 外部链接交由ExternalActivity打开
                enterUrlScheme = true;
                LogUtils.tag("main").i("External_URL:"+url);

                Intent intent = new Intent(MainActivity.this,ExternalActivity.class);
                intent.putExtra("external_url",url);
                startActivity(intent);

            } else {// 本站页面由webview加载
                enterUrlScheme = false;

            }
            return enterUrlScheme;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Every error code is handled the same way: the splash is hidden, the ready flag is
         * cleared, loading stops, and the retry screen and its text are shown. onPageFinished and
         * the watchdog also call this method directly.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            splash.animate().alpha(0).setDuration(0);
            webPageReady = "";

            switch (errorCode) {
                case WebViewClient.ERROR_TIMEOUT:
                    view.stopLoading();// 暂停超时处理
                    layout_timeout.setVisibility(View.VISIBLE);
                    tv_network_tryagain.setVisibility(View.VISIBLE);
                    break;
                case WebViewClient.ERROR_CONNECT:
                default:
                    view.stopLoading();
                    layout_timeout.setVisibility(View.VISIBLE);
                    tv_network_tryagain.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (!HttpUtil.isNetWorkConn(MainActivity.this)) {
                view.stopLoading();
                onReceivedError(view, ERROR_TIMEOUT, "没有网络连接", url);
            }

            // Re-registers the bridge after every load so the next page script can find
            // nongheandroid.
            webview.addJavascriptInterface(webAppInterface, "nongheandroid");

        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onPageStarted(final WebView webview, final String url, Bitmap favicon) {
            if (JsonUtils.isURLConform(url)) {// 本站页面启动超时处理
                super.onPageStarted(webview, url, favicon);
                // Each page of the site reports h5ready itself
                webPageReady = "";
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!webPageReady.equals("h5ready")) {
                            onReceivedError(webview, WebViewClient.ERROR_TIMEOUT, "访问超时", url);
                            handler.removeCallbacks(this);
                        }
                    }
                }, timeout);
            }
        }
    }


    /**
     * Handles the chooseImage popup buttons. The popup is dismissed first, and its dismiss
     * listener returns the window to full brightness.
     */
    class ItemsOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            picPopupWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    takePhoto();
                    break;
                case R.id.btn_pick_photo://选择图片
                    Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                    // GalleryActivity receives the requested image count. The picked paths are
                    // read from the application object in onActivityResult.
                    intent.putExtra("count", photoCount);
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);// 展示相册
                    break;
                case R.id.btn_cancel://点击取消操作
                    // Cancel sends a "cancel" callback with chooseImage_Execution.
                    windowHandler.post(new Runnable() {
                        public void run() {
                            String callbackStr = JsonUtils.getWebViewCallbackJson("chooseImage", "cancel", chooseImage_Execution);
                            webAppCallback(callbackStr);
                        }
                    });
                    break;
                default:
                    webAppErr(getClass().getName(), "ItemsOnClick", "No matching case");
                    break;
            }
        }

    }

    /**
     * Holds the activity through a WeakReference so queued dim/undim messages do not keep a
     * finished activity alive. It changes the window's alpha attribute according to the message
     * code.
     */
    private static class WindowHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public WindowHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity mainActivity = mActivity.get();
            WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
            if (msg.what == WINDOW_ALPHA_DARK) {
                lp.alpha = 0.6f;
            } else if (msg.what == WINDOW_ALPHA_LIGHT) {
                lp.alpha = 1f;
            }
            mainActivity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Receives HttpUtil's upload messages. The progress, success and fail codes each pass msg.obj,
     * a ready callback string, to webAppCallback. Other codes are ignored. It also runs runnables
     * posted to the main thread.
     */
    private static class HttpHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public HttpHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int code = msg.what;
            String uploadMes = (String) msg.obj;

            MainActivity mainActivity = mActivity.get();
            switch (code) {
                case HttpUtil.UPLOAD_PROGRESS:
                    mainActivity.webAppCallback(uploadMes);
                    break;
                case HttpUtil.UPLOAD_SUCCESS:
                    mainActivity.webAppCallback(uploadMes);
                    break;
                case HttpUtil.UPLOAD_FAIL:
                    mainActivity.webAppCallback(uploadMes);
                    break;

            }

        }
    }

    /**
     * 图片裁剪方法
     *
     * @param path 图片路径
     */
    private void startCropPic(String path) {

        try {
            Intent intent = new Intent(MainActivity.this, ClipActivity.class);
            intent.putExtra("path", path);
            startActivityForResult(intent, REQUESTCODE_CUTTING);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        // Pauses the WebView's timers while the activity is in the background. onResume resumes
        // them.
        webview.pauseTimers();
        MobclickAgent.onPageEnd("MainActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        webview.resumeTimers();
        MobclickAgent.onPageStart("MainActivity");
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bun = intent.getExtras();
        if (bun != null) {
            final String value = bun.getString("url");
            if (JsonUtils.isURLConform(value)) {
                webview.loadUrl(value);
                webPageReady = "";
            }
        }

    }

    /**
     * Assigned in initView from the timeout image's background drawable.
     */
    private AnimationDrawable timeout_anim;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page URL so a recreated activity can reopen it.
        outState.putString("webviewurl", webview.getUrl());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has loaded the start page, so the saved URL replaces it.
        super.onRestoreInstanceState(savedInstanceState);
        String webviewurl = savedInstanceState.getString("webviewurl");
        webview.loadUrl(webviewurl);
    }

    /**
     * A new popup is created for each chooseImage request. ItemsOnClick dismisses it on any
     * button.
     */
    private SelectPicPopupWindow picPopupWindow;

    /*****************************
     * 分享
     ****************************/

    private UMShareAPI mShareAPI = null;

    /**
     * Reports the WeChat authorisation result for bindWechat. On success the SDK's data map
     * becomes a JSON object placed in the callback. Failure and cancel send only a status. Every
     * reply is tagged with bindWechat_Execution.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

            JSONObject webCallbackJsonObj = new JSONObject(data);

            String callbackJson = JsonUtils.getWebViewCallbackJson("bindWechat", "success", bindWechat_Execution, webCallbackJsonObj);
            webAppCallback(callbackJson);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            String callbackJson = JsonUtils.getWebViewCallbackJson("bindWechat", "fail", bindWechat_Execution);
            webAppCallback(callbackJson);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

            String callbackJson = JsonUtils.getWebViewCallbackJson("bindWechat", "cancel", bindWechat_Execution);
            webAppCallback(callbackJson);
        }
    };

    /**
     * Reports the share outcome (success, fail or cancel) to the page, tagged with share_Execution
     * from the most recent share request.
     */
    UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

            LogUtils.tag("main").i("****分享成功****");
            String callbackJson = JsonUtils.getWebViewCallbackJson("share", "success", share_Execution);
            webAppCallback(callbackJson);

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

            LogUtils.tag("main").i("****分享失败****");
            String callbackJson = JsonUtils.getWebViewCallbackJson("share", "fail", share_Execution);
            webAppCallback(callbackJson);

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtils.tag("main").i("****分享取消****");
            String callbackJson = JsonUtils.getWebViewCallbackJson("share", "cancel", share_Execution);
            webAppCallback(callbackJson);
        }
    };


}
