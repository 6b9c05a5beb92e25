/*
 * An event with public fields: a type, the NoteEventModel behind it and the affected note.
 */
package org.privevio.lib.dao;

/**
 * 目录笔记列表的更新事件（EventBus）
 */
public class FileNoteEnventMsg {
    public int type;
    public NoteEventModel noteEvent;
    public Note note;
}
