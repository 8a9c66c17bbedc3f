/*
 * Holds the parts of a query in memory: field conditions, sort order, named parameters and an
 * optional page. Callers fill it through the add and set methods, and the getters hand back the
 * same live list and map, so the code that runs the query sees every change.
 */
package com.lc.ibps.base.db.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

public class DefaultQueryFilter implements QueryFilter {
	private final List<QueryField> filters = new ArrayList<>();
	private List<FieldSort> fieldSortList = new ArrayList<>();
	private final Map<String, Object> params = new HashMap<>();
	private DefaultPage page;

	@Override
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		filters.add(new QueryField(field, realValue, op));
	}

	@Override
	public List<QueryField> getFilters() {
		return filters;
	}

	@Override
	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	@Override
	public void setFieldSortList(List<FieldSort> fieldSortList) {
		this.fieldSortList = fieldSortList;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public void addParamsFilter(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public DefaultPage getPage() {
		return page;
	}

	@Override
	public void setPage(DefaultPage page) {
		this.page = page;
	}
}
