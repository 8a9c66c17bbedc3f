/*
 * Pairs one page of results with its paging figures. No constructor sets them;
 * GenericProvider.getAPIPageList fills both fields.
 */
package com.lc.ibps.cloud.entity;

import java.util.List;

public class APIPageList<T> {
	private List<T> dataResult;
	private APIPageResult pageResult;

	public List<T> getDataResult() {
		return dataResult;
	}

	public void setDataResult(List<T> dataResult) {
		this.dataResult = dataResult;
	}

	public APIPageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(APIPageResult pageResult) {
		this.pageResult = pageResult;
	}
}
