// Stand-in for XPopup's com.lxj.xpopup.interfaces.OnConfirmListener (library not served): called on a tap on the confirm button.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {

    void onConfirm();
}
