/*
 * Page number and page size, which default to page 1 and 20 rows when the no-arg constructor is
 * used and no setter is called.
 */
package com.lc.ibps.cloud.entity;

public class APIRequestPage {
	private int pageNo = 1;
	private int limit = 20;

	public APIRequestPage() {
	}

	public APIRequestPage(int pageNo, int limit) {
		this.pageNo = pageNo;
		this.limit = limit;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
