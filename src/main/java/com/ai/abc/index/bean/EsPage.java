package com.ai.abc.index.bean;

import java.util.List;

/**
 * One page of search results: the requested page, its size, the total hit count and the page's beans.
 */
public class EsPage<T> {

    private int startPage;

    private int pageSize;

    private long totalCount;

    private List<T> list;

    public EsPage(int startPage, int pageSize, long totalCount, List<T> list) {
        this.startPage = startPage;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
        this.list = list;
    }

    public int getStartPage() {
        return startPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public List<T> getList() {
        return list;
    }
}
