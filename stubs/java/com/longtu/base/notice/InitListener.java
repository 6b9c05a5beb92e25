// Stand-in for com.longtu.base.notice.InitListener (library not served): the set-up steps a screen implements.
package com.longtu.base.notice;

public interface InitListener {

    void setContentView();

    void initViews();

    void initDatas();

    void setDatas();

    void setListener();

    void ResumeDatas();
}
