/*
 * Hosts the editor's bottom toolbar inflated from editor_footer. It forwards undo, redo,
 * add-picture and save clicks to an EditFooterListener, and toggles a menu area that shows either
 * the format panel or the styles panel. Each toggle button keeps its state as an Integer tag of
 * SETTING or UNSET. initSet resets both tags, icons and panels, so opening one panel closes the
 * other. The listener and edit status received here are passed down to both panels, and clicks are
 * ignored until a listener is set.
 */
package org.privevio.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.org.privevio.wordone.R;

import org.privevio.web.listener.EditFooterListener;

/**
 * @Explain: 编辑器按钮
 */

public class EditorFooterView extends LinearLayout implements View.OnClickListener{

    /**
     * Tag values stored on the two toggle buttons; onClick reads the tag back and flips it.
     */
    public static final int SETTING = 1;
    public static final int UNSET = 0;

    private ImageButton ibtnUndo,ibtnRedo,ibtnAddPic,ibtnFormat,ibtnStyles,ibtnSave;

    private LinearLayout llMenu;

    private EditFooterListener footerListener;

    private EditorFormatView editFormat;
    private EditorStylesView editStyle;

    private View view;
    private LayoutParams layoutParams;

    public EditorFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.view = LayoutInflater.from(context).inflate(R.layout.editor_footer,null);
        this.layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        this.view.setLayoutParams(layoutParams);
        initView();
        initDatas();
        setListener();
        this.addView(view);
    }

    /**
     * Forwards the status string unchanged to both panels so their buttons can reflect the current
     * formatting.
     */
    public void setEditStatus(String status){
        if(editFormat != null){
            editFormat.setEditStatus(status);
        }
        if(editStyle != null){
            editStyle.setEditStatus(status);
        }
    }

    /**
     * Also hands the listener to both child panels, so one call wires the toolbar and the panels
     * inside its menu.
     */
    public void setFooterListener(EditFooterListener footerListener) {
        this.footerListener = footerListener;
        if(editFormat != null){
            editFormat.setFooterListener(footerListener);
        }
        if(editStyle != null){
            editStyle.setFooterListener(footerListener);
        }
    }

    /**
     * Resets everything first. Only for SETTING does it then swap the icon, store the SETTING tag
     * and show the menu with the format panel; for UNSET the reset alone closes it.
     */
    private void setFormatIco(int format){
        initSet();
        if(format == SETTING){
            ibtnFormat.setImageResource(R.mipmap.ico_note_edit_keyboard);
            ibtnFormat.setTag(SETTING);
            llMenu.setVisibility(VISIBLE);
            editFormat.setVisibility(VISIBLE);
        }
    }

    private void setStyleIco(int format){
        initSet();
        if(format == SETTING){
            ibtnStyles.setImageResource(R.mipmap.ico_note_edit_keyboard);
            ibtnStyles.setTag(SETTING);
            llMenu.setVisibility(VISIBLE);
            editStyle.setVisibility(VISIBLE);
        }
    }

    private void initDatas(){
        initSet();
    }

    /**
     * Restores the closed state: both tags UNSET, default icons, and the menu and both panels
     * hidden. onClick casts the tag to int, so tags must be set before the first click; the
     * constructor ensures this through initDatas.
     */
    public void initSet(){
        ibtnFormat.setTag(UNSET);
        ibtnStyles.setTag(UNSET);

        ibtnFormat.setImageResource(R.mipmap.ico_note_edit_format);
        ibtnStyles.setImageResource(R.mipmap.ico_note_edit_style);

        llMenu.setVisibility(GONE);
        editFormat.setVisibility(GONE);
        editStyle.setVisibility(GONE);
    }

    private void setListener(){
        ibtnUndo.setOnClickListener(this);
        ibtnRedo.setOnClickListener(this);
        ibtnAddPic.setOnClickListener(this);
        ibtnFormat.setOnClickListener(this);
        ibtnStyles.setOnClickListener(this);
        ibtnSave.setOnClickListener(this);
    }

    /**
     * Gives the menu area full width and the given height. The layoutParams field now refers to
     * these new params, while the root view keeps the params it received in the constructor.
     */
    public void setMenuHeight(int height){
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,height);
        llMenu.setLayoutParams(layoutParams);
    }

    public int getMenuVisibility(){
        return llMenu.getVisibility();
    }

    private void initView() {
        llMenu = (LinearLayout) view.findViewById(R.id.llMenu);
        ibtnUndo = (ImageButton) view.findViewById(R.id.ibtnUndo);
        ibtnRedo = (ImageButton) view.findViewById(R.id.ibtnRedo);
        ibtnAddPic = (ImageButton) view.findViewById(R.id.ibtnAddPic);
        ibtnFormat = (ImageButton) view.findViewById(R.id.ibtnFormat);
        ibtnStyles = (ImageButton) view.findViewById(R.id.ibtnStyles);
        ibtnSave = (ImageButton) view.findViewById(R.id.ibtnSave);
        editFormat = (EditorFormatView) view.findViewById(R.id.editFormat);
        editStyle = (EditorStylesView) view.findViewById(R.id.editStyle);
    }

    @Override
    public void onClick(View v) {
        if(footerListener == null){
            return;
        }
        if(v.getId() == R.id.ibtnFormat){
            // Flips the stored tag: a closed button (UNSET) asks for SETTING and an open one asks
            // for UNSET. The same value goes to setKeyBoard, so the listener learns whether the
            // menu opened or closed.
            int format = ((int)v.getTag() == SETTING) ? UNSET : SETTING;
            setFormatIco(format);
            footerListener.setKeyBoard(format);
        }else if(v.getId() == R.id.ibtnStyles){
            int format = ((int)v.getTag() == SETTING) ? UNSET : SETTING;
            setStyleIco(format);
            footerListener.setKeyBoard(format);
        }else if(v.getId() == R.id.ibtnUndo){
            footerListener.undo();
        }else if(v.getId() == R.id.ibtnRedo){
            footerListener.redo();
        }else if(v.getId() == R.id.ibtnAddPic){
            footerListener.selectPhoto(188,2,null);
        }else if(v.getId() == R.id.ibtnSave){
            footerListener.getHtml();
        }
    }

}
