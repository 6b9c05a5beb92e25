/*
 * Shows the text formatting panel inflated from editor_format, with buttons for bold, italic,
 * underline, strike-through, three font sizes and a background highlight, plus an embedded
 * EditorColorView. Clicks are forwarded to the EditFooterListener as editor commands.
 * setEditStatus works the other way: it parses a JSON status string to redraw pressed icons,
 * highlight the current font size and move the color check mark. The listener given here is passed
 * on to the color panel, and without it clicks do nothing.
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

import com.longtu.base.util.ObjectUtils;
import com.longtu.base.util.StringUtils;

import org.privevio.lib.utils.EditUtils;
import org.privevio.web.listener.EditFooterListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Explain: 字体设置面板
 */

public class EditorFormatView extends LinearLayout implements View.OnClickListener{

    /**
     * Sent as the background color on the first highlight click; bgTransparent is sent on the next
     * click to replace it.
     */
    private static final String bgColor = "#fcefa4";
    private static final String bgTransparent = "#ffffff";
    private ImageButton ibtnBold,ibtnItalic,ibtnUnderline,ibtnStrike,ibtnBgColor;
    private TextView tvLarge,tvSmalLlarge,tvStandard;
    private EditorColorView editorColor;

    private EditFooterListener footerListener;

    private View view;
    private LayoutParams layoutParams;

    /**
     * Background toggle state for ibtnBgColor: 0 means the next click sends bgColor, 1 means it
     * sends bgTransparent. Only onClick changes it; setEditStatus neither reads nor updates it.
     */
    private int tag = 0;

    public EditorFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.view = LayoutInflater.from(context).inflate(R.layout.editor_format,null);
        this.layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        this.view.setLayoutParams(layoutParams);
        initView();
        setDatas();
        setListener();
        this.addView(view);
    }

    /**
     * Updates only the keys present in the status JSON, so absent keys leave their icons as they
     * are. A malformed string or a wrongly typed value throws JSONException, which is caught and
     * printed. Updates made before the failing key remain, and later keys are skipped.
     */
    public void setEditStatus(String status){
        try{
            JSONObject jsonObject = new JSONObject(status);
            if(jsonObject.has("bold")){
                if(jsonObject.getBoolean("bold")){
                    ibtnBold.setImageResource(R.mipmap.ico_note_edit_bold_p);
                }else {
                    ibtnBold.setImageResource(R.mipmap.ico_note_edit_bold);
                }
            }
            if(jsonObject.has("italic")){
                if(jsonObject.getBoolean("italic")){
                    ibtnItalic.setImageResource(R.mipmap.ico_note_edit_italic_p);
                }else {
                    ibtnItalic.setImageResource(R.mipmap.ico_note_edit_italic);
                }
            }
            if(jsonObject.has("underline")){
                if(jsonObject.getBoolean("underline")){
                    ibtnUnderline.setImageResource(R.mipmap.ico_note_edit_underline_p);
                }else {
                    ibtnUnderline.setImageResource(R.mipmap.ico_note_edit_underline);
                }
            }
            if(jsonObject.has("strikeThrough")){
                if(jsonObject.getBoolean("strikeThrough")){
                    ibtnStrike.setImageResource(R.mipmap.ico_note_edit_strike_p);
                }else {
                    ibtnStrike.setImageResource(R.mipmap.ico_note_edit_strike);
                }
            }
            // All three size labels are first reset to the normal menu color, so only one stays
            // highlighted after the branch below.
            if(jsonObject.has("fontSize") && !ObjectUtils.isEquals(jsonObject.get("fontSize"),null)){
                tvStandard.setTextColor(getResources().getColor(org.privevio.lib.R.color.color_menu));
                tvSmalLlarge.setTextColor(getResources().getColor(org.privevio.lib.R.color.color_menu));
                tvLarge.setTextColor(getResources().getColor(org.privevio.lib.R.color.color_menu));

                // Maps the size level to a label: 3 highlights standard, 4 or 5 the middle label,
                // 6 or 7 large, and any other value falls back to standard. For example, fontSize
                // 4 highlights tvSmalLlarge.
                if(jsonObject.getInt("fontSize") == 3){
                    tvStandard.setTextColor(getResources().getColor(org.privevio.lib.R.color.color_control_activated));
                }else if(jsonObject.getInt("fontSize") == 5 || jsonObject.getInt("fontSize") == 4){
                    tvSmalLlarge.setTextColor(getResources().getColor(org.privevio.lib.R.color.color_control_activated));
                }else if(jsonObject.getInt("fontSize") == 6 || jsonObject.getInt("fontSize") == 7){
                    tvLarge.setTextColor(getResources().getColor(org.privevio.lib.R.color.color_control_activated));
                }else{
                    tvStandard.setTextColor(getResources().getColor(org.privevio.lib.R.color.color_control_activated));
                }
            }
            // An empty textColor is skipped; otherwise the value is converted by
            // EditUtils.getTextColor before being matched against the swatches, which compare with
            // their upper-cased stored colors.
            if(jsonObject.has("textColor") && !StringUtils.isEmpty(jsonObject.getString("textColor"))){
                String color = EditUtils.getTextColor(jsonObject.getString("textColor"));
                if(editorColor != null){
                    editorColor.setTextColor(color);
                }
            }


        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Also wires the embedded color panel, so swatch picks go through the same listener.
     */
    public void setFooterListener(EditFooterListener footerListener) {
        this.footerListener = footerListener;
        if(editorColor != null){
            editorColor.setFooterListener(footerListener);
        }
    }

    private void setListener(){
        tvLarge.setOnClickListener(this);
        tvSmalLlarge.setOnClickListener(this);
        tvStandard.setOnClickListener(this);

        ibtnBold.setOnClickListener(this);
        ibtnItalic.setOnClickListener(this);
        ibtnUnderline.setOnClickListener(this);
        ibtnStrike.setOnClickListener(this);
        ibtnBgColor.setOnClickListener(this);
    }

    private void initView() {
        ibtnBold = (ImageButton) view.findViewById(R.id.ibtnBold);
        ibtnItalic = (ImageButton) view.findViewById(R.id.ibtnItalic);
        ibtnUnderline = (ImageButton) view.findViewById(R.id.ibtnUnderline);
        ibtnStrike = (ImageButton) view.findViewById(R.id.ibtnStrike);
        ibtnBgColor = (ImageButton) view.findViewById(R.id.ibtnBgColor);

        tvLarge = (TextView) view.findViewById(R.id.tvLarge);
        tvSmalLlarge = (TextView) view.findViewById(R.id.tvSmalLlarge);
        tvStandard = (TextView) view.findViewById(R.id.tvStandard);

        editorColor = (EditorColorView) view.findViewById(R.id.editorColor);
    }

    private void setDatas(){

    }

    /**
     * Each control sends one command. The font-size labels send levels 6, 5 and 3, which
     * setEditStatus highlights as large, middle and standard.
     */
    @Override
    public void onClick(View v) {
        if(footerListener == null){
            return;
        }
        if(v.getId() == R.id.ibtnBold){
            footerListener.setBold();
        }else if(v.getId() == R.id.ibtnItalic){
            footerListener.setItalic();
        }else if(v.getId() == R.id.ibtnUnderline){
            footerListener.setUnderline();
        }else if(v.getId() == R.id.ibtnStrike){
            footerListener.setStrikeThrough();
        }else if(v.getId() == R.id.tvLarge){
            footerListener.setFontSize(6);
        }else if(v.getId() == R.id.tvSmalLlarge){
            footerListener.setFontSize(5);
        }else if(v.getId() == R.id.tvStandard){
            footerListener.setFontSize(3);
        }else if(v.getId() == R.id.ibtnBgColor){
            // Alternates on each click: the first click sends bgColor and sets tag to 1, the
            // second sends bgTransparent and resets it to 0.
            if(tag == 0){
                footerListener.setBackgroundColor(bgColor);
                tag = 1;
            }else {
                footerListener.setBackgroundColor(bgTransparent);
                tag = 0;
            }
        }
    }

}
