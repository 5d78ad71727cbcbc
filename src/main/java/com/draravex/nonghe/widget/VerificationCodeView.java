/*
 * A six-box code entry where an invisible EditText laid over the row of boxes receives all typing.
 * After each edit, the watcher copies one character into each box and calls the listener once the
 * text reaches six characters. The boxes only display; the EditText holds the real value.
 */
package com.draravex.nonghe.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravex.nonghe.R;

/**
 * 验证码输入框: 一排6个数字格,输满后回调onComplete
 */
public class VerificationCodeView extends FrameLayout {
    private static final int CODE_LENGTH = 6;

    private final EditText editText;
    private final TextView[] boxes = new TextView[CODE_LENGTH];
    private OnCodeFinishListener onCodeFinishListener;

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp is converted to pixels. At density 3 this gives 144 px, and the margins of boxSize
        // / 8 come to 18 px on each side of each box.
        int boxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < CODE_LENGTH; i++) {
            boxes[i] = new TextView(context);
            boxes[i].setGravity(Gravity.CENTER);
            boxes[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            boxes[i].setTextColor(getResources().getColor(R.color.web_code_text));
            boxes[i].setBackgroundResource(R.drawable.web_code_box);
            // Width 0 with weight 1 gives the six boxes equal shares of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, boxSize, 1);
            params.setMargins(boxSize / 8, 0, boxSize / 8, 0);
            row.addView(boxes[i], params);
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, boxSize));
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter drops input beyond six digits, so the text can reach six but never
        // pass it.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setBackgroundColor(Color.TRANSPARENT);
        // Transparent text and background plus a hidden cursor keep the field invisible while it
        // still takes focus and the keyboard.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        // The field is added after the row, so in the FrameLayout it lies on top and receives the
        // touches meant for the boxes.
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, boxSize));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (int i = 0; i < CODE_LENGTH; i++) {
                    // For "123" the boxes at 0 to 2 show the digits and 3 to 5 are emptied, so a
                    // deletion also clears its box.
                    boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                // Deleting a digit and typing again makes the length reach six once more, and
                // onComplete fires again.
                if (s.length() == CODE_LENGTH && onCodeFinishListener != null) {
                    onCodeFinishListener.onComplete(s.toString());
                }
            }
        });
    }

    public void setOnCodeFinishListener(OnCodeFinishListener onCodeFinishListener) {
        this.onCodeFinishListener = onCodeFinishListener;
    }

    public void cleanEditText() {
        // Clearing goes through the watcher, which empties all six boxes.
        editText.setText("");
    }

    public interface OnCodeFinishListener {
        void onComplete(String content);
    }
}
