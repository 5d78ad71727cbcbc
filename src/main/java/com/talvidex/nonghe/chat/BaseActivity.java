/*
 * Base screen that every chat page extends: on each create it makes the status bar translucent and
 * tinted, asks for microphone access if it is missing, and listens for the takeover broadcast. The
 * receiver callback hops to the UI thread. Only the screen whose class is on top builds the
 * confirmation dialog, and the user's answer is handed to ChatService. The receiver registered in
 * onCreate is unregistered in onDestroy. On restore, the chat service is restarted from the stored
 * user id.
 */
package com.talvidex.nonghe.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.receiver.DialogReceiver;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.ActivityUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.SystemBarTintManager;
import com.talvidex.nonghe.chat.widget.MessageDialog;

/**
 * Base screen for the chat pages. It tints the status bar, asks for RECORD_AUDIO, and shows the
 * device takeover confirmation whenever a "com.draravex.im.DIALOG" broadcast arrives.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Request code passed with the RECORD_AUDIO request; nothing in this class reads it back.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    protected SystemBarTintManager tintManager;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so subclasses must call
     * super in both.
     */
    DialogReceiver dialogReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on; older devices skip it and only get
        // the tint manager setup below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        //申请录音权限
        verfyAUDIOPermissions(this);

        // 创建状态栏的管理实例
        tintManager = new SystemBarTintManager(this);
        // 激活状态栏设置
        tintManager.setStatusBarTintEnabled(true);
        // 设置一个颜色给系统栏
        tintManager.setStatusBarTintResource(R.color.nonghe_red);

        // Each live screen registers its own receiver, which is why the top-activity check below
        // is needed.
        dialogReceiver = new DialogReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draravex.im.DIALOG");
        registerReceiver(dialogReceiver, intentFilter);
        dialogReceiver.setOnDialogListener(new DialogReceiver.OnDialogListener() {
            @Override
            public void showDialog() {
                LogUtils.tag("main").i("BaseActivity showDialog");
                // The callback's thread is not assumed here; building and showing the dialog
                // happens on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // One broadcast reaches every live screen; only the one on top asks.
                        if (!ActivityUtils.isTopActivity(BaseActivity.this, BaseActivity.this.getClass().getName())) {
                            return;
                        }
                        // Both buttons pass this screen as the context to ChatService, which
                        // decides what confirm and cancel do.
                        MessageDialog messageDialog = new MessageDialog(BaseActivity.this, "请确认使用当前设备通信，这将移除其他设备的连接？", "取消", "确认", new MessageDialog.MessageCallBack() {
                            @Override
                            public void onPositiveClick() {
                                ChatService.onClickDialogPositive(BaseActivity.this);
                            }

                            @Override
                            public void onNegativeClick() {
                                ChatService.onClickDialogNegative(BaseActivity.this);
                            }
                        });

                        messageDialog
                                .show();
                    }
                });

            }
        });

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtils.tag("main").i(" onRestoreInstanceState ");
        // An empty default means no logged-in user, and then no service restart is attempted.
        String _id = SPUtils.getString(this, "_id", "");
        if (!TextUtils.isEmpty(_id))
            ChatService.loginStartService(this, _id);

    }


    /**
     * Static so any Activity can use it. It prompts only when the permission is not yet granted,
     * so repeated creates do not re-prompt a user who has already allowed it.
     */
    public static void verfyAUDIOPermissions(Activity activity) {
        // Check if we have audio recording permission
        int audioPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate. Without it the receiver would keep a
        // reference to a destroyed screen.
        unregisterReceiver(dialogReceiver);
    }

}
