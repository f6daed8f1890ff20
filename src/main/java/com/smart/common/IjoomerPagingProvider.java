package com.smart.common;

import android.content.Context;

/**
 * Counts the pages of a list: the page to ask for next, and whether the server has more.
 */
public class IjoomerPagingProvider {

    private static final int DEFAULT_PAGE_LIMIT = 10;

    private int pageNo = 1;
    private int pageLimit = DEFAULT_PAGE_LIMIT;
    private int total;

    public IjoomerPagingProvider(Context context) {
    }

    /**
     * Back to the first page of an unknown total.
     */
    public void restorePagingSettings() {
        pageNo = 1;
        pageLimit = DEFAULT_PAGE_LIMIT;
        total = 0;
    }

    /**
     * Records a page received with the server's page size and total; the next page is asked
     * for after it.
     */
    public void setPagingParams(int pageLimit, int total) {
        this.pageLimit = pageLimit;
        this.total = total;
        pageNo++;
    }

    /**
     * Whether the pages received so far hold fewer rows than the total.
     */
    public boolean hasNextPage() {
        return (pageNo - 1) * pageLimit < total;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }
}
