/*
 * A single public field, read and written directly; it is 0 until set.
 */
package org.privevio.lib.bean;

/**
 * EventBus message of the editor's save result: type NoteUtils.FAIL failed, SUCCESS saved.
 */
public class EditNoteEventMsg {

    public int type;
}
