/*
 * Wraps an inflated search-header layout with a text field and a back button, and passes its
 * events to one SearchListener. The constructor inflates the layout, finds the children and wires
 * their listeners, and only then adds the layout to itself. Each text change goes out as onInput,
 * a search key press with non-empty text as onSearch, and a back tap as onBack; while no listener
 * is set, these events are dropped.
 */
package org.privevio.lib.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;

import org.privevio.lib.R;
import org.privevio.lib.listener.SearchListener;

public class SearchView extends RelativeLayout implements View.OnClickListener {

    private View view;

    private ClearEditText etSearch;

    private ImageButton ibtnBack;


    private LayoutParams layoutParams;

    /**
     * May be null or replaced at any time, because each call site checks it when the event
     * happens.
     */
    private SearchListener searchListener;

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is inflated without a parent, so the layout's own root params are dropped. They are
        // replaced below with MATCH_PARENT in both directions.
        view = LayoutInflater.from(context).inflate(R.layout.header_search, null);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        // initView must run before setListener, because the listeners are attached to the children
        // it finds.
        initView();
        setDatas();
        setListener();
        this.addView(view);
    }

    private void setListener() {
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        etSearch.addTextChangedListener(new TextWatcher() {

            // Passes on the whole current text, not just the changed range, after every edit,
            // including deletion down to an empty string.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchListener != null) {
                    searchListener.onInput(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Accepts either the keyboard's search action or an Enter key event; event may be
                // null, so it is checked before its key code is read.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Text that StringUtils judges empty produces a toast instead of a search;
                    // otherwise the text is passed on exactly as typed.
                    if (!StringUtils.isEmpty(etSearch.getText().toString())) {
                        if (searchListener != null)
                            searchListener.onSearch(etSearch.getText().toString());
                    } else {
                        ToastUtils.show(getContext(), "搜索关键字不能为空！");
                    }
                    // Returning false leaves the event unconsumed, so the text view's default
                    // handling still runs.
                    return false;
                }
                return false;
            }
        });
        ibtnBack.setOnClickListener(this);
    }

    public void setRequestFocus() {
        if (etSearch != null)
            etSearch.requestFocus();
    }

    private void initView() {
        etSearch = (ClearEditText) view.findViewById(R.id.etSearch);
        ibtnBack = (ImageButton) view.findViewById(R.id.ibtnBack);
        etSearch.setClearIco(R.mipmap.ico_white_clear);
    }

    private void setDatas() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtnBack) {
            if (searchListener != null)
                searchListener.onBack();
        }
    }
}
