/*
 * Callbacks for the history, rename and move actions on a note.
 */
package org.privevio.listener;

public interface OnNoteMoreListener {

    void onNoteHistory();

    void onNoteRename();

    void onNoteMove();
}
