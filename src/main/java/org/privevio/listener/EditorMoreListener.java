package org.privevio.listener;

/**
 * One callback per action; only onSee carries an argument, a position.
 */
public interface EditorMoreListener {
    void onHistory();

    void onInfo();

    void onTag();

    void onSee(int position);

    void onMoreFile();

    void onExportWord();

    void onExportImage();

    void onDel();
}
