/*
 * Forwards every broadcast it receives to its one OnDialogListener by calling showDialog;
 * ChatService sends com.draravex.im.DIALOG when login is answered with returnCode 6.
 */
package com.talvidex.nonghe.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.apkfuns.logutils.LogUtils;

public class DialogReceiver extends BroadcastReceiver {

    private OnDialogListener onDialogListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is only logged.
        if(onDialogListener != null){
            onDialogListener.showDialog();
        }else {
            LogUtils.tag("main").i("onDialogListener is null");
        }
    }

    public void setOnDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    public interface OnDialogListener {
        void showDialog();
    }

}
