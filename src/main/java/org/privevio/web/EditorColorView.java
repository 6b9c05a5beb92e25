/*
 * Builds a color swatch panel from the editor_color layout. During construction, twenty-four
 * swatches are gathered into listColors, each with a clickable RelativeLayout, a check-mark
 * ImageView and a color string. A click on a swatch finds its entry by view id and passes that
 * color to the EditFooterListener. The check mark moves only when setTextColor is called with a
 * matching color. Marks are drawn by posting one Runnable per swatch to a Handler, so they update
 * on a later pass of the message loop and use selectIndex as it stands then.
 */
package org.privevio.web;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.org.privevio.wordone.R;

import java.util.ArrayList;
import java.util.List;

import org.privevio.web.listener.EditFooterListener;

/**
 * @Explain: 颜色面板
 */

public class EditorColorView extends LinearLayout implements View.OnClickListener{

    /**
     * Root inflated from editor_color; every lookup in initView searches this view, so it must
     * exist before initView runs.
     */
    private View view;
    private LayoutParams layoutParams;
    private EditFooterListener footerListener;

    private List<ColorView> listColors;
    /**
     * Index into listColors of the swatch showing its check mark; it starts at 0, so the first
     * swatch is marked after construction.
     */
    private int selectIndex = 0;
    /**
     * Created on the thread that builds the view, so the Runnables posted by setSelected run on
     * that thread's Looper.
     */
    private Handler handler = new Handler();

    public EditorColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without a parent, so the layout's own root parameters are not applied; the
        // MATCH_PARENT params set next are what the view has when addView attaches it.
        this.view = LayoutInflater.from(context).inflate(R.layout.editor_color,null);
        this.layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        this.view.setLayoutParams(layoutParams);
        // Order matters: initView fills listColors, initDatas posts the first check-mark pass, and
        // setListener wires clicks to the entries initView created.
        initView();
        initDatas();
        setListener();
        this.addView(view);
    }

    /**
     * Each stored color is upper-cased before comparing but the argument is not, so a match needs
     * an upper-case argument: "#FF3300" matches the second entry while "#ff3300" matches nothing.
     * With no match, selectIndex keeps its previous value and setSelected just redraws that same
     * mark.
     */
    public void setTextColor(String color){
        if(listColors == null){
            return;
        }
        int size = listColors.size();
        for (int i = 0; i < size; i++) {
            if(listColors.get(i).color.toUpperCase().equals(color)){
                selectIndex = i;
                // Stops at the first hit; the stored colors differ from one another after
                // upper-casing, so at most one entry can match.
                break;
            }
        }
        setSelected();
    }

    public void setFooterListener(EditFooterListener footerListener) {
        this.footerListener = footerListener;
    }

    /**
     * Registers this view as the click handler on every swatch container; onClick then tells them
     * apart by id.
     */
    private void setListener(){
        if(listColors == null){
            return;
        }
        int size = listColors.size();
        for (int i = 0; i < size; i++) {
            listColors.get(i).rl.setOnClickListener(this);
        }
    }


    private void initDatas(){
       setSelected();
    }

    /**
     * Each posted Runnable reads selectIndex when it runs, not when it is posted, so two quick
     * setTextColor calls leave every mark reflecting the later index.
     */
    private void setSelected(){
        if(listColors == null){
            return;
        }
        int size = listColors.size();
        for (int i = 0; i < size; i++) {
            final int finalI = i;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the entry at selectIndex shows its mark and all others are hidden, so
                    // repeated calls never leave two marks visible.
                    if(selectIndex == finalI) {
                        listColors.get(finalI).iv.setVisibility(VISIBLE);
                    }else {
                        listColors.get(finalI).iv.setVisibility(GONE);
                    }
                }
            });
        }
    }

    /**
     * Builds the entries in a fixed order, and that list position is the index selectIndex refers
     * to. Each rlres repeats the id used to find rl, so a clicked view can be mapped back to its
     * entry.
     */
    private void initView() {
        listColors = new ArrayList<>();

        ColorView colorView1 = new ColorView();
        colorView1.iv = (ImageView) view.findViewById(R.id.iv1);
        colorView1.rl = (RelativeLayout) view.findViewById(R.id.rl1);
        colorView1.rlres = R.id.rl1;
        colorView1.color="#41464b";
        listColors.add(colorView1);

        ColorView colorView2 = new ColorView();
        colorView2.iv = (ImageView) view.findViewById(R.id.iv2);
        colorView2.rl = (RelativeLayout) view.findViewById(R.id.rl2);
        colorView2.rlres = R.id.rl2;
        colorView2.color="#FF3300";
        listColors.add(colorView2);


        ColorView colorView3 = new ColorView();
        colorView3.iv = (ImageView) view.findViewById(R.id.iv3);
        colorView3.rl = (RelativeLayout) view.findViewById(R.id.rl3);
        colorView3.rlres = R.id.rl3;
        colorView3.color="#ff7800";
        listColors.add(colorView3);

        ColorView colorView4 = new ColorView();
        colorView4.iv = (ImageView) view.findViewById(R.id.iv4);
        colorView4.rl = (RelativeLayout) view.findViewById(R.id.rl4);
        colorView4.rlres = R.id.rl4;
        colorView4.color="#ffd900";
        listColors.add(colorView4);

        ColorView colorView5 = new ColorView();
        colorView5.iv = (ImageView) view.findViewById(R.id.iv5);
        colorView5.rl = (RelativeLayout) view.findViewById(R.id.rl5);
        colorView5.rlres = R.id.rl5;
        colorView5.color="#3ff330";
        listColors.add(colorView5);

        ColorView colorView6 = new ColorView();
        colorView6.iv = (ImageView) view.findViewById(R.id.iv6);
        colorView6.rl = (RelativeLayout) view.findViewById(R.id.rl6);
        colorView6.rlres = R.id.rl6;
        colorView6.color="#37d9f0";
        listColors.add(colorView6);

        ColorView colorView7 = new ColorView();
        colorView7.iv = (ImageView) view.findViewById(R.id.iv7);
        colorView7.rl = (RelativeLayout) view.findViewById(R.id.rl7);
        colorView7.rlres = R.id.rl7;
        colorView7.color="#0d94fc";
        listColors.add(colorView7);

        ColorView colorView8 = new ColorView();
        colorView8.iv = (ImageView) view.findViewById(R.id.iv8);
        colorView8.rl = (RelativeLayout) view.findViewById(R.id.rl8);
        colorView8.rlres = R.id.rl8;
        colorView8.color="#7031f8";
        listColors.add(colorView8);

        ColorView colorView9 = new ColorView();
        colorView9.iv = (ImageView) view.findViewById(R.id.iv9);
        colorView9.rl = (RelativeLayout) view.findViewById(R.id.rl9);
        colorView9.rlres = R.id.rl9;
        colorView9.color="#808080";
        listColors.add(colorView9);

        ColorView colorView10 = new ColorView();
        colorView10.iv = (ImageView) view.findViewById(R.id.iv10);
        colorView10.rl = (RelativeLayout) view.findViewById(R.id.rl10);
        colorView10.rlres = R.id.rl10;
        colorView10.color="#f56c69";
        listColors.add(colorView10);

        ColorView colorView11 = new ColorView();
        colorView11.iv = (ImageView) view.findViewById(R.id.iv11);
        colorView11.rl = (RelativeLayout) view.findViewById(R.id.rl11);
        colorView11.rlres = R.id.rl11;
        colorView11.color="#fc985d";
        listColors.add(colorView11);

        ColorView colorView12 = new ColorView();
        colorView12.iv = (ImageView) view.findViewById(R.id.iv12);
        colorView12.rl = (RelativeLayout) view.findViewById(R.id.rl12);
        colorView12.rlres = R.id.rl12;
        colorView12.color="#fde661";
        listColors.add(colorView12);

        ColorView colorView13 = new ColorView();
        colorView13.iv = (ImageView) view.findViewById(R.id.iv13);
        colorView13.rl = (RelativeLayout) view.findViewById(R.id.rl13);
        colorView13.rlres = R.id.rl13;
        colorView13.color="#aff330";
        listColors.add(colorView13);

        ColorView colorView14 = new ColorView();
        colorView14.iv = (ImageView) view.findViewById(R.id.iv14);
        colorView14.rl = (RelativeLayout) view.findViewById(R.id.rl14);
        colorView14.rlres = R.id.rl14;
        colorView14.color="#7debfb";
        listColors.add(colorView14);

        ColorView colorView15 = new ColorView();
        colorView15.iv = (ImageView) view.findViewById(R.id.iv15);
        colorView15.rl = (RelativeLayout) view.findViewById(R.id.rl15);
        colorView15.rlres = R.id.rl15;
        colorView15.color="#64bafc";
        listColors.add(colorView15);

        ColorView colorView16 = new ColorView();
        colorView16.iv = (ImageView) view.findViewById(R.id.iv16);
        colorView16.rl = (RelativeLayout) view.findViewById(R.id.rl16);
        colorView16.rlres = R.id.rl16;
        colorView16.color="#9565fd";
        listColors.add(colorView16);

        ColorView colorView17 = new ColorView();
        colorView17.iv = (ImageView) view.findViewById(R.id.iv17);
        colorView17.rl = (RelativeLayout) view.findViewById(R.id.rl17);
        colorView17.rlres = R.id.rl17;
        colorView17.color="#BBBBBB";
        listColors.add(colorView17);

        ColorView colorView18 = new ColorView();
        colorView18.iv = (ImageView) view.findViewById(R.id.iv18);
        colorView18.rl = (RelativeLayout) view.findViewById(R.id.rl18);
        colorView18.rlres = R.id.rl18;
        colorView18.color="#fd9492";
        listColors.add(colorView18);

        ColorView colorView19 = new ColorView();
        colorView19.iv = (ImageView) view.findViewById(R.id.iv19);
        colorView19.rl = (RelativeLayout) view.findViewById(R.id.rl19);
        colorView19.rlres = R.id.rl19;
        colorView19.color="#feb58a";
        listColors.add(colorView19);

        ColorView colorView20 = new ColorView();
        colorView20.iv = (ImageView) view.findViewById(R.id.iv20);
        colorView20.rl = (RelativeLayout) view.findViewById(R.id.rl20);
        colorView20.rlres = R.id.rl20;
        colorView20.color="#fff09b";
        listColors.add(colorView20);

        ColorView colorView21 = new ColorView();
        colorView21.iv = (ImageView) view.findViewById(R.id.iv21);
        colorView21.rl = (RelativeLayout) view.findViewById(R.id.rl21);
        colorView21.rlres = R.id.rl21;
        colorView21.color="#d4fe84";
        listColors.add(colorView21);

        ColorView colorView22 = new ColorView();
        colorView22.iv = (ImageView) view.findViewById(R.id.iv22);
        colorView22.rl = (RelativeLayout) view.findViewById(R.id.rl22);
        colorView22.rlres = R.id.rl22;
        colorView22.color="#a9f4ff";
        listColors.add(colorView22);

        ColorView colorView23 = new ColorView();
        colorView23.iv = (ImageView) view.findViewById(R.id.iv23);
        colorView23.rl = (RelativeLayout) view.findViewById(R.id.rl23);
        colorView23.rlres = R.id.rl23;
        colorView23.color="#99d0fb";
        listColors.add(colorView23);

        ColorView colorView24 = new ColorView();
        colorView24.iv = (ImageView) view.findViewById(R.id.iv24);
        colorView24.rl = (RelativeLayout) view.findViewById(R.id.rl24);
        colorView24.rlres = R.id.rl24;
        colorView24.color="#bd9efe";
        listColors.add(colorView24);
    }

    /**
     * Does nothing when no listener is set. It never changes selectIndex, so the check mark stays
     * where it was until setTextColor is called.
     */
    @Override
    public void onClick(View v) {
        int viewid = v.getId();
        if(listColors == null){
            return;
        }
        if(footerListener == null){
            return;
        }
        int size = listColors.size();
        for (int i = 0; i < size; i++) {
            // Compares the clicked view's id with each stored rlres; for example, a click on rl3
            // matches the third entry and sends "#ff7800".
            if(listColors.get(i).rlres == viewid){
                footerListener.setTextColor(listColors.get(i).color);
                break;
            }
        }
    }

    /**
     * One swatch: iv is its check mark, rl the clickable container, rlres the id of rl used to
     * match clicks, and color the string handed to the listener and compared in setTextColor.
     */
    class ColorView{
        ImageView iv;
        RelativeLayout rl;
        int rlres;
        String color;
    }

}
