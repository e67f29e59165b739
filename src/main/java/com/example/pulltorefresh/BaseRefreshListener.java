/*
 * Two no-argument callbacks, refresh and loadMore, that a listener implements.
 */
package com.example.pulltorefresh;

public interface BaseRefreshListener {
    void refresh();

    void loadMore();
}
