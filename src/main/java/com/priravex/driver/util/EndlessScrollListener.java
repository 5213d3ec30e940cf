package com.priravex.driver.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list scrolls near its end. The screen loads the start page itself,
 * so the first call asks for the page after it. A page is asked for once: the next request waits
 * until the list has grown.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // Items left below the visible ones when the next page is asked for.
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage;
    private int requestedAtCount = 0;

    public EndlessScrollListener(int startPage) {
        this.currentPage = startPage;
    }

    protected abstract void loadMoreData(int page);

    protected abstract boolean hasMoreDataToLoad();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > requestedAtCount
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount
                && hasMoreDataToLoad()) {
            requestedAtCount = totalItemCount;
            currentPage++;
            loadMoreData(currentPage);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
