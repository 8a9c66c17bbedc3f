package com.lc.ibps.base.framework.utils;

import java.util.Collections;
import java.util.List;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.mybatis.domain.PageList;

public final class PageUtil {
	private PageUtil() {
	}

	/** The rows of page pageNo (from 1) of size limit, with a page carrying pageNo, limit and total. */
	public static <T> PageList<T> buildList(List<T> list, int pageNo, int limit, int total) {
		DefaultPage page = new DefaultPage(pageNo, limit);
		// total is kept as given, not taken from the list size.
		page.setTotalCount(total);
		List<T> rows = list == null ? Collections.<T>emptyList() : list;
		// The long product avoids int overflow. Clamping makes a page past the end empty. Example:
		// 45 rows, page 3, limit 20 gives rows 40 to 44.
		int from = (int) Math.min((long) (page.getPageNo() - 1) * page.getLimit(), rows.size());
		int to = Math.min(from + page.getLimit(), rows.size());
		return new PageList<T>(rows.subList(from, to), page);
	}
}
