/*
 * Request body with filter parameters, an optional page and sort orders, which
 * GenericProvider.getQueryFilter turns into a query filter.
 */
package com.lc.ibps.cloud.entity;

import java.util.ArrayList;
import java.util.List;

/** {parameters:[{key,value}], requestPage:{pageNo,limit}, sorts:[{field,order}]} */
public class APIRequest {
	private List<APIRequestParameter> parameters = new ArrayList<>();
	private APIRequestPage requestPage;
	private List<APIRequestSorts> sorts = new ArrayList<>();

	/**
	 * Leaves requestPage null, which GenericProvider passes on as no page.
	 */
	public APIRequest() {
	}

	public APIRequest(int pageNo, int limit) {
		this.requestPage = new APIRequestPage(pageNo, limit);
	}

	/**
	 * A linear scan that returns the first match. It gives null both when the key is absent and
	 * when its value is null; key must be non-null.
	 */
	public String getParameter(String key) {
		for (APIRequestParameter p : parameters) {
			if (key.equals(p.getKey())) {
				return p.getValue();
			}
		}
		return null;
	}

	/**
	 * Appends and never replaces, so a repeated key is kept twice and getParameter sees only the
	 * first.
	 */
	public void addParameters(String key, String value) {
		parameters.add(new APIRequestParameter(key, value));
	}

	public boolean containParameterKey(String key) {
		return parameters.stream().anyMatch(p -> key.equals(p.getKey()));
	}

	public List<APIRequestParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<APIRequestParameter> parameters) {
		// Null becomes an empty list, so the parameter and sort lists are never null.
		this.parameters = parameters == null ? new ArrayList<>() : parameters;
	}

	public APIRequestPage getRequestPage() {
		return requestPage;
	}

	public void setRequestPage(APIRequestPage requestPage) {
		this.requestPage = requestPage;
	}

	public List<APIRequestSorts> getSorts() {
		return sorts;
	}

	public void setSorts(List<APIRequestSorts> sorts) {
		this.sorts = sorts == null ? new ArrayList<>() : sorts;
	}
}
