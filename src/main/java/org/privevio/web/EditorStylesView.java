/*
 * A formatting toolbar view. The constructor inflates R.layout.editor_styles, finds five image
 * buttons and three text views, makes this view their click listener, and adds the layout as its
 * only child. Clicks are passed to the EditFooterListener set through setFooterListener, which
 * turns each one into a single editor command. Until a listener is set, clicks do nothing.
 * setEditStatus goes the other way: it reads a JSON object of style flags and swaps each button's
 * icon between its pressed and plain image, so the toolbar matches the editor's current styles.
 */
package org.privevio.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.privevio.wordone.R;

import org.privevio.web.listener.EditFooterListener;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorStylesView extends LinearLayout implements View.OnClickListener {

    /**
     * Root of the inflated toolbar layout; initView looks up every button inside it.
     */
    private View view;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Null until setFooterListener is called, and onClick returns early while it is.
     */
    private EditFooterListener footerListener;

    private ImageButton ibtnLeft;
    private ImageButton ibtnCenter;
    private ImageButton ibtnRight;
    private ImageButton ibtnOrdered;
    private ImageButton ibtnUnOrdered;
    private TextView tvTab;
    private TextView tvShift;
    private TextView tvTodo;

    /**
     * A key is handled only when it is present, so a partial object leaves the other icons as they
     * were. For example, {"justifyLeft":true} switches only ibtnLeft to its _p icon. Malformed
     * JSON, or a present key whose value is not a boolean, throws JSONException, which is printed.
     * Keys handled before the failure keep their new icons. The three text views have no status
     * here.
     */
    public void setEditStatus(String styles) {
        try {
            JSONObject object = new JSONObject(styles);
            if (object.has("justifyCenter")) {
                if (object.getBoolean("justifyCenter")) {
                    ibtnCenter.setImageResource(R.mipmap.ico_note_edit_center_p);
                } else {
                    ibtnCenter.setImageResource(R.mipmap.ico_note_edit_center);
                }
            }
            if (object.has("justifyLeft")) {
                if (object.getBoolean("justifyLeft")) {
                    ibtnLeft.setImageResource(R.mipmap.ico_note_edit_left_p);
                } else {
                    ibtnLeft.setImageResource(R.mipmap.ico_note_edit_left);
                }
            }
            if (object.has("justifyRight")) {
                if (object.getBoolean("justifyRight")) {
                    ibtnRight.setImageResource(R.mipmap.ico_note_edit_right_p);
                } else {
                    ibtnRight.setImageResource(R.mipmap.ico_note_edit_right);
                }
            }
            if (object.has("insertOrderedList")) {
                if (object.getBoolean("insertOrderedList")) {
                    ibtnOrdered.setImageResource(R.mipmap.ico_note_edit_ordered_p);
                } else {
                    ibtnOrdered.setImageResource(R.mipmap.ico_note_edit_ordered);
                }
            }
            if (object.has("insertUnorderedList")) {
                if (object.getBoolean("insertUnorderedList")) {
                    ibtnUnOrdered.setImageResource(R.mipmap.ico_note_edit_unordered_p);
                } else {
                    ibtnUnOrdered.setImageResource(R.mipmap.ico_note_edit_unordered);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFooterListener(EditFooterListener footerListener) {
        this.footerListener = footerListener;
    }

    public EditorStylesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without a parent, so the MATCH_PARENT params set next are what make it fill
        // this LinearLayout.
        view = LayoutInflater.from(context).inflate(R.layout.editor_styles, null);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        // initView must run before setListener, which dereferences the fields initView fills.
        initView();
        setListener();
        addView(view);
    }

    private void setListener() {
        tvTab.setOnClickListener(this);
        tvShift.setOnClickListener(this);
        tvTodo.setOnClickListener(this);
        ibtnLeft.setOnClickListener(this);
        ibtnCenter.setOnClickListener(this);
        ibtnRight.setOnClickListener(this);
        ibtnOrdered.setOnClickListener(this);
        ibtnUnOrdered.setOnClickListener(this);
    }

    private void initView() {
        ibtnLeft = (ImageButton) view.findViewById(R.id.ibtnLeft);
        ibtnCenter = (ImageButton) view.findViewById(R.id.ibtnCenter);
        ibtnRight = (ImageButton) view.findViewById(R.id.ibtnRight);
        ibtnOrdered = (ImageButton) view.findViewById(R.id.ibtnOrdered);
        ibtnUnOrdered = (ImageButton) view.findViewById(R.id.ibtnUnOrdered);
        tvTab = (TextView) view.findViewById(R.id.tvTab);
        tvShift = (TextView) view.findViewById(R.id.tvShift);
        tvTodo = (TextView) view.findViewById(R.id.tvTodo);
    }

    @Override
    public void onClick(View v) {
        if (footerListener == null) {
            return;
        }
        // Dispatch is by view id. Each known id maps to exactly one listener call, and any other
        // id is ignored.
        if (v.getId() == R.id.ibtnLeft) {
            footerListener.setJustifyLeft();
        } else if (v.getId() == R.id.ibtnCenter) {
            footerListener.setJustifyCenter();
        } else if (v.getId() == R.id.ibtnRight) {
            footerListener.setJustifyRight();
        } else if (v.getId() == R.id.ibtnOrdered) {
            footerListener.setOrderedList();
        } else if (v.getId() == R.id.ibtnUnOrdered) {
            footerListener.setUnorderedList();
        } else if (v.getId() == R.id.tvTab) {
            footerListener.setIndent();
        } else if (v.getId() == R.id.tvShift) {
            footerListener.setOutdent();
        } else if (v.getId() == R.id.tvTodo) {
            footerListener.setTodo(System.currentTimeMillis() + "");
        }
    }
}
