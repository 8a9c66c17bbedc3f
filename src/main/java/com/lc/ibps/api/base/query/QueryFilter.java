package com.lc.ibps.api.base.query;

import java.util.List;
import java.util.Map;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

public interface QueryFilter {
	/** value is what the caller gave, realValue what is compared with the column */
	void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op);

	List<QueryField> getFilters();

	List<FieldSort> getFieldSortList();

	void setFieldSortList(List<FieldSort> fieldSorts);

	Map<String, Object> getParams();

	void addParamsFilter(String key, Object value);

	/**
	 * A null page means the query is not paged. With a page, JdbcRepository also sets the page's
	 * total count.
	 */
	DefaultPage getPage();

	void setPage(DefaultPage page);
}
