/*
 * Lets a LoadCallback feed a LoadInitialCallback. The single adjacent page key becomes the
 * previous page key when useKeyForPrevious is true, otherwise the next page key, and the other key
 * is null.
 */
package com.dradano.server.library.service.widget;

import androidx.paging.PageKeyedDataSource;

import java.util.List;

public class PageKeyedLoadCallbackAdapter<K, V> extends PageKeyedDataSource.LoadCallback<K, V> {

    private final boolean useKeyForPrevious;
    private final PageKeyedDataSource.LoadInitialCallback<K, V> callback;

    public PageKeyedLoadCallbackAdapter(PageKeyedDataSource.LoadInitialCallback<K, V> callback, boolean useKeyForPrevious) {
        super();
        this.useKeyForPrevious = useKeyForPrevious;
        this.callback = callback;
    }

    @Override
    public void onResult(List<V> data, K adjacentPageKey) {
        // For example, with useKeyForPrevious false and key 5, the initial callback gets previous
        // null and next 5.
        callback.onResult(
                data,
                useKeyForPrevious ? adjacentPageKey : null,
                useKeyForPrevious ? null : adjacentPageKey
        );
    }
}
