/*
 * Senders set these public fields directly and none is required, so a receiver must treat each one
 * as possibly unset (0 or null) for a given type.
 */
package org.privevio.lib.dao;

import org.privevio.lib.bean.ChapterBean;

/**
 * 笔记事件（EventBus），type说明操作，HomeActivity按type处理
 */
public class NoteEventModel {
    public int type;
    public long localNoteId;
    public long syncId;
    public long contentsId;
    public String html;
    public int goBack;
    public int goSave;
    public int goShare;
    public int goUserLeave;
    public String imgKey;
    public String localPath;
    public ChapterBean chapter;
}
