/*
 * A page position and page size, with the total row count filled in later by setTotalCount.
 */
package com.lc.ibps.base.db.mybatis.domain;

public class DefaultPage {
	private final int pageNo;
	private final int limit;
	private int totalCount;

	public DefaultPage(int pageNo, int limit) {
		// new DefaultPage(0, 0) gives page 1 with 20 rows.
		this.pageNo = pageNo < 1 ? 1 : pageNo;
		this.limit = limit < 1 ? 20 : limit;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Page 3 with limit 20 skips (3-1)*20 = 40 rows.
	 */
	public int getOffset() {
		return (pageNo - 1) * limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
