package org.privevio.listener;

/**
 * One callback per action; only onSee carries an argument: 1 when the note is switched to secret,
 * 0 when switched back.
 */
public interface EditorMoreListener {
    void onHistory();

    void onInfo();

    void onTag();

    void onSee(int see);

    void onMoreFile();

    void onExportWord();

    void onExportImage();

    void onDel();
}
