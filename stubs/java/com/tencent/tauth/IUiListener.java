// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (not served): receives the sign-in stand-in's replies.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
