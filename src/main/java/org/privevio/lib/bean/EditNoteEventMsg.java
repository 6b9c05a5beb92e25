package org.privevio.lib.bean;

/**
 * EventBus message of the editor's save result: type 7 failed, 8 saved.
 */
public class EditNoteEventMsg {

    public int type;
}
