/*
 * A text view that centres its text and colours it from the library's color_888 resource in its
 * constructors; setEmptyContent only replaces the text, so callers supply just the message.
 */
package org.privevio.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import org.privevio.lib.R;

/**
 * 说明：列表为空时显示的提示文字
 */
public class EmptyView extends AppCompatTextView {

    public EmptyView(Context context) {
        // Passes null attributes on, so construction from code and inflation from XML share one
        // setup.
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(ContextCompat.getColor(context, R.color.color_888));
    }

    public void setEmptyContent(String content) {
        setText(content);
    }
}
