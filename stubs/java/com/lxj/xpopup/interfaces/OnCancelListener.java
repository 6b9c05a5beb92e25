// Stand-in for XPopup's com.lxj.xpopup.interfaces.OnCancelListener (library not served): called on a tap on the cancel button.
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {

    void onCancel();
}
