/*
 * Like FileNoteEnventMsg, with a chapter id and a labelIds string added for label-based lists.
 */
package org.privevio.lib.dao;

/**
 * 标签笔记列表的更新事件（EventBus）
 */
public class LabelNoteEnventMsg {
    public int type;
    public NoteEventModel noteEvent;
    public Note note;
    public long chapterId;
    public String labelIds;
}
