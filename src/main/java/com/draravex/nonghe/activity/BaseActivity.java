/*
 * Shared base for the app's screens. On creation it sets the translucent status bar flag, requests
 * storage permission and creates a tint manager that subclasses can use. It also registers a
 * receiver whose callback shows a confirmation dialog, on the UI thread, only on the screen that
 * is currently on top. Both dialog buttons pass the user's choice to ChatService. The receiver and
 * any remaining dialog are released in onDestroy, and resume and pause are sent to analytics in
 * pairs. Static helpers request storage, location or camera permission, and the toast helpers may
 * be called from any thread.
 */
package com.draravex.nonghe.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.receiver.DialogReceiver;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.ActivityUtils;
import com.talvidex.nonghe.chat.utils.SystemBarTintManager;
import com.talvidex.nonghe.chat.widget.MessageDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Base for the app's screens. It makes the status bar translucent on API 19+, asks for storage
 * permission and shows a device-switch dialog when a "com.draravex.im.DIALOG" broadcast arrives. It
 * also reports resume and pause to analytics.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate after super.onCreate, so a subclass can use it once its own onCreate has
     * called super; GalleryActivity turns tinting off with it.
     */
    protected SystemBarTintManager tintManager;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    DialogReceiver dialogReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from KITKAT (API 19), which matches the
        // @TargetApi on setTranslucentStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);// 状态栏透明
        }
        // Asks only when write permission is missing; the request is asynchronous, so onCreate
        // carries on before the user answers.
        verifyStoragePermissions(this);
        tintManager = new SystemBarTintManager(this);

        dialogReceiver = new DialogReceiver();
        PushAgent.getInstance(this).onAppStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draravex.im.DIALOG");
        registerReceiver(dialogReceiver, intentFilter);

        dialogReceiver.setOnDialogListener(new DialogReceiver.OnDialogListener() {
            @Override
            public void showDialog() {
                LogUtils.tag("main").i("BaseActivity showDialog");
                // runOnUiThread runs the dialog work at once when already on the UI thread and
                // posts it otherwise, so the dialog is always created on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // One broadcast reaches every live screen; only the one on top asks.
                        if (!ActivityUtils.isTopActivity(BaseActivity.this, BaseActivity.this.getClass().getName())) {
                            return;
                        }
                        // Each broadcast replaces messageDialog; the one it replaces is dismissed
                        // here, so onDestroy has only the most recent dialog left.
                        if (messageDialog != null) {
                            messageDialog.dismiss();
                        }
                        messageDialog = new MessageDialog(BaseActivity.this, "请确认使用当前设备通信，这将移除其他设备的连接？", "取消", "确认", new MessageDialog.MessageCallBack() {
                            @Override
                            public void onPositiveClick() {
                                // Both choices are handed to ChatService with this screen as the
                                // context.
                                ChatService.onClickDialogPositive(BaseActivity.this);
                            }

                            @Override
                            public void onNegativeClick() {
                                ChatService.onClickDialogNegative(BaseActivity.this);
                            }
                        });
                        messageDialog.show();
                    }
                });

            }
        });

    }

    /**
     * Request code 1 is shared by all three permission helpers below.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, although only the write permission is
     * checked before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Fine location is checked once and requested only when not granted; the answer arrives
     * through onRequestPermissionsResult of the given activity.
     */
    public static void verfyLOCATIONPermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有权限就显示请求对话框
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_EXTERNAL_STORAGE);

        }
    }

    public static void verfyCAMERAPermissions(Activity activity) {

        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * 透明状态栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Sets or clears only this one bit and leaves the other window flags as they are;
        // setAttributes is then needed for the change to take effect.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private MessageDialog messageDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(dialogReceiver);
        // Dismissing the dialog keeps a dialog window from staying attached to a destroyed
        // activity.
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics resume and pause calls are made in pairs, once for every resume and every
        // pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Can be called from a worker thread, because the toast is built and shown on the UI thread.
     */
    public void ToastShort(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works like ToastShort, then places the toast at the top edge, 100 pixels down.
     */
    public void ToastTop(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(BaseActivity.this, content, Toast.LENGTH_SHORT);
                toast.show();
                toast.setGravity(Gravity.TOP, 0, 100);
            }
        });
    }
}
