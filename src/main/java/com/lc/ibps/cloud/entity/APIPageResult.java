/*
 * Immutable paging figures, with the page count derived once in the constructor.
 */
package com.lc.ibps.cloud.entity;

public class APIPageResult {
	private int page;
	private int limit;
	private int totalCount;
	private int totalPages;

	public APIPageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
		// Ceiling division: 45 rows at limit 20 gives (45+19)/20 = 3. A limit of 0 or less gives 1
		// page and avoids dividing by zero.
		this.totalPages = limit <= 0 ? 1 : (totalCount + limit - 1) / limit;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTotalPages() {
		return totalPages;
	}
}
