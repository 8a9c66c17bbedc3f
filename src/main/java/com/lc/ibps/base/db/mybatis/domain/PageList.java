package com.lc.ibps.base.db.mybatis.domain;

import java.util.ArrayList;
import java.util.Collection;

/** One page of rows and the page it is, with the total count of all rows */
public class PageList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	private final DefaultPage page;

	public PageList(Collection<T> rows, DefaultPage page) {
		// Copies rows into this list, so rows must not be null. page is kept as given.
		super(rows);
		this.page = page;
	}

	public DefaultPage getPage() {
		return page;
	}
}
