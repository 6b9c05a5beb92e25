/*
 * Declares click and long-click callbacks that take the view and an item position.
 */
package org.privevio.lib.listener;

import android.view.View;

/**
 * 说明：recycleView 监听
 */
public interface OnRecyclerViewItemClickListener {

	void OnItemClick(View view, int position);

	void OnItemLongClick(View view, int position);
}
