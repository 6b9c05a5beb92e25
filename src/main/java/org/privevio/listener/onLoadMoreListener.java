/*
 * A scroll listener that calls onLoading whenever a downward scroll of a list laid out by a
 * LinearLayoutManager leaves the last item visible. It fires on every such scroll event while the
 * end stays in view, so a subclass has to ignore calls while a page is already loading.
 */
package org.privevio.listener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 说明：列表上滑到最后一项时回调 onLoading，用于加载下一页
 */
public abstract class onLoadMoreListener extends RecyclerView.OnScrollListener {

    /**
     * countItem is the adapter's item count, lastItem the last visible position (countItem - 1).
     */
    protected abstract void onLoading(int countItem, int lastItem);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only a scroll towards the end counts; the layout pass (dy == 0) does not.
        if (dy <= 0 || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int countItem = layoutManager.getItemCount();
        int lastItem = layoutManager.findLastVisibleItemPosition();
        // countItem > 0 skips an empty list: there findLastVisibleItemPosition gives -1
        // (NO_POSITION), which would equal 0 - 1.
        if (countItem > 0 && lastItem == countItem - 1) {
            onLoading(countItem, lastItem);
        }
    }
}
