/*
 * Unpacks the type and msg extras that ChatService.senMsg broadcasts and passes them to the one
 * OnMsgListener, if set; type 0 carries a Msg_Review, 1 a stored Message_bean, 2 a Profile.
 */
package com.talvidex.nonghe.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class MsgReceiver extends BroadcastReceiver {
   private OnMsgListener onMsgListener;
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle =intent.getExtras();              //获得Bundle
        // getInt returns 0 when the type extra is absent.
        int type=bundle.getInt("type");              //获取类型
        Parcelable parcelable= bundle.getParcelable("msg");                     //获取Msg
        if(onMsgListener != null){
        onMsgListener.ReceiveMsg(type,parcelable);
        }
    }

    public void setOnMsgListener(OnMsgListener onMsgListener) {
        this.onMsgListener = onMsgListener;
    }

    public interface OnMsgListener{
        void ReceiveMsg(int type, Object object);
    }
}
