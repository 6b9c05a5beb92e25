// Stand-in for XPopup's centre list popup (library not served): an AlertDialog listing the items;
// a tap calls OnSelectListener with the position and text.
package com.lxj.xpopup.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class CenterListPopupView extends CenterPopupView {

    private final CharSequence title;
    private final String[] data;
    private final OnSelectListener selectListener;

    public CenterListPopupView(Context context, CharSequence title, String[] data, OnSelectListener selectListener) {
        super(context);
        this.title = title;
        this.data = data;
        this.selectListener = selectListener;
    }

    @Override
    protected Dialog createDialog() {
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setItems(data, (dialog, which) -> {
                    if (selectListener != null) {
                        selectListener.onSelect(which, data[which]);
                    }
                })
                .create();
    }
}
