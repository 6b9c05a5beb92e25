/*
 * An EditText that shows a clear icon as its right compound drawable while it is focused and not
 * empty. Focus changes, text changes and icon swaps all go through setClearIconVisible, and
 * onTouchEvent clears the text when a tap lands on the icon. The field registers itself as its own
 * focus listener, so a later setOnFocusChangeListener from outside replaces it and the icon stops
 * following focus.
 */
package org.privevio.lib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * 说明：带清除按钮的输入框。有焦点且有内容时右侧显示清除图标，点它清空内容
 */
public class ClearEditText extends AppCompatEditText implements View.OnFocusChangeListener {

    private Drawable clearDrawable;
    private boolean hasFocus;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle keeps the usual EditText look when the view is inflated from xml.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClearIco(android.R.drawable.ic_menu_close_clear_cancel);
        setOnFocusChangeListener(this);
    }

    public void setClearIco(int res) {
        clearDrawable = ContextCompat.getDrawable(getContext(), res);
        if (clearDrawable != null) {
            // setCompoundDrawables uses bounds exactly as given, so they are set to the intrinsic
            // size here.
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        // hasFocus is still false while the constructor runs, so the icon starts hidden.
        setClearIconVisible(hasFocus && length() > 0);
    }

    /**
     * Only the right drawable is swapped; a left icon set by the caller stays.
     */
    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int width = getCompoundDrawables()[2].getBounds().width();
            // The hit zone runs from the inner edge of the right padding to just past the padding:
            // for width 300, total right padding 60, padding 10 and a 40 px icon, x must fall
            // between 240 and 330.
            if (event.getX() > getWidth() - getTotalPaddingRight()
                    && event.getX() < getWidth() - getPaddingRight() + width) {
                setText("");
            }
        }
        // The event still goes to super, so cursor and focus handling run after a clear.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        setClearIconVisible(hasFocus && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Without focus, text set from code does not bring the icon up.
        if (hasFocus) {
            setClearIconVisible(text.length() > 0);
        }
    }
}
