/*
 * Plain int codes for note updates, service states and background actions. Codes from different
 * groups reuse values, so a receiver has to know which group a number belongs to.
 */
package org.privevio.lib.utils;

public class NoteUtils {

    //文集
    public static final int UPDATE = 1;
    /**
     * TOP and SYNCED share the value 1 with UPDATE.
     */
    public static final int TOP = 1;
    public static final int SYNCED = 1;
    public static final int INTENER = 2;
    //服务状态
    public static final int WAITING = -1;
    /**
     * Service states use -1 and 5 to 12 and do not overlap each other.
     */
    public static final int GIVEUP = 6;
    public static final int SAVE = 5;
    public static final int FAIL = 7;
    public static final int SUCCESS = 8;
    public static final int DELETE = 9;
    public static final int NOTWORK = 10;
    public static final int MOVENOTE = 11;
    public static final int DELETENOTE = 12;
    //更新笔记文集
    public static final int UPDATELABEL = 13;
    public static final int RECOVERYNOTE = 14;
    public static final int MOVEROOT = 15;

    public static final int STARTSERVICE = 16;

    public static final int ADDIMG = 3;

    /**
     * Same value as FAIL.
     */
    public static final int UPLOADIMG = 7;

    public static final int DELIMG = 4;

    public static final int SYNCGROUNPNOTE = 17;

    public static final int SYNCSUCCESS = 18;
    //文件索引初始化
    public static final int NOCEATE = 0;


}
