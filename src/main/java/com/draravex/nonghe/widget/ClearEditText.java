/*
 * An edit field that puts a clear icon in the right compound-drawable slot only while it has focus
 * and text. Focus changes and text changes both recompute whether the icon shows. A touch released
 * over the icon's strip then empties the text. onTouchEvent uses a non-null right drawable as the
 * sign that the icon is showing.
 */
package com.draravex.nonghe.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.draravex.nonghe.R;

/**
 * 带清除图标的输入框: 有焦点且有内容时右侧显示图标,点击清空
 */
public class ClearEditText extends AppCompatEditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearDrawable = ContextCompat.getDrawable(context, R.drawable.web_clear);
        // setCompoundDrawables does not size drawables itself, so without these bounds the icon
        // would not be drawn.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // The left, top and bottom drawables already set are kept; only the right one, index 2, is
        // switched.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The superclass constructor can set text, and so call this method, before clearDrawable
        // is assigned; the null check skips that early call.
        if (clearDrawable != null) {
            setClearIconVisible(hasFocus() && text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getTotalPaddingRight includes the icon's width, so the hit strip runs from the icon's
        // left edge to the right edge of the view. For example, a width of 600 and a total right
        // padding of 80 means x >= 520.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
            // The release is consumed here so the superclass does not handle it as an ordinary
            // touch on the text.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
