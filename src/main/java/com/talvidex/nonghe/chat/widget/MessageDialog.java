/*
 * A two-button confirm dialog with the given message and button labels, using the NobackDialog
 * style, that reports the pressed button through MessageCallBack. Each click dismisses the dialog
 * before it calls the callback, so the callback runs after the dialog is closed. The callback must
 * not be null, because it is called without a check.
 */
package com.talvidex.nonghe.chat.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talvidex.nonghe.chat.R;

/**
 * 带取消与确认两个按钮的提示框
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String message, String negativeText, String positiveText,
                         final MessageCallBack messageCallBack) {
        super(context, R.style.NobackDialog);
        setContentView(R.layout.chat_dialog_message);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        TextView negative = (TextView) findViewById(R.id.btn_dialog_negative);
        TextView positive = (TextView) findViewById(R.id.btn_dialog_positive);
        negative.setText(negativeText);
        positive.setText(positiveText);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                messageCallBack.onNegativeClick();
            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                messageCallBack.onPositiveClick();
            }
        });
    }

    /**
     * Implemented by the caller; each button press calls exactly one of the two methods.
     */
    public interface MessageCallBack {
        void onPositiveClick();

        void onNegativeClick();
    }
}
