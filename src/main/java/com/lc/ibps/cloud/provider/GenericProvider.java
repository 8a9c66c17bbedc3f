/*
 * Base class for the providers. It turns API requests into QueryFilter objects, wraps result lists
 * in page envelopes and fills APIResult with error details. getQueryFilter(APIRequest) builds the
 * page and passes parameters and sorts to the three-argument form, which maps column keys and
 * operator suffixes to filters. Both exception methods go through setResult, which prefers a
 * BaseException's own state and text over the given code. Request and response lookups use
 * Spring's thread-bound request attributes.
 */
package com.lc.ibps.cloud.provider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.mybatis.domain.PageList;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIPageResult;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestParameter;
import com.lc.ibps.cloud.entity.APIRequestSorts;
import com.lc.ibps.cloud.entity.APIResult;

/** Base of the providers: query filters from requests, page lists, exception results */
public abstract class GenericProvider {
	/**
	 * Created per instance with getClass(), so log lines name the concrete subclass.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	protected QueryFilter getQueryFilter() {
		return new DefaultQueryFilter();
	}

	protected QueryFilter getQueryFilter(APIRequest request) {
		DefaultPage page = null;
		// When the request has no page object, page stays null and is set on the filter as null.
		if (request.getRequestPage() != null) {
			page = new DefaultPage(request.getRequestPage().getPageNo(), request.getRequestPage().getLimit());
		}
		return getQueryFilter(request.getParameters(), request.getSorts(), page);
	}

	/**
	 * A key naming a column (upper case, ending in "_", e.g. NAME_) filters on it; a suffix chooses the
	 * operator: NAME_:like, NAME_:in (comma list), NAME_:ne, NAME_:ge and NAME_:le (a range). Empty
	 * values are skipped. Any other key is kept as a plain parameter (a column key too, under its column name).
	 */
	protected QueryFilter getQueryFilter(List<APIRequestParameter> parameters, List<APIRequestSorts> sorts, DefaultPage page) {
		QueryFilter filter = new DefaultQueryFilter();
		if (parameters != null) {
			for (APIRequestParameter p : parameters) {
				String key = p.getKey();
				if (key == null) {
					continue;
				}
				// Example: the key "NAME_:like" gives column NAME_ and suffix like. The key "name"
				// fails the pattern and is added as a plain parameter under its whole key.
				int at = key.indexOf(':');
				String column = at < 0 ? key : key.substring(0, at);
				if (!column.matches("[A-Z][A-Z0-9_]*_")) {
					filter.addParamsFilter(key, p.getValue());
				} else if (p.getValue() != null && !p.getValue().isEmpty()) {
					// The raw value is also stored as a parameter under the bare column name, so
					// it can be read without the suffix.
					filter.addParamsFilter(column, p.getValue());
					// An unknown suffix throws IllegalArgumentException, which fails the whole
					// call instead of dropping that key.
					QueryOP op = operator(at < 0 ? "" : key.substring(at + 1));
					// For IN, "a,b,c" becomes a three-element array; other operators keep the
					// string.
					Object value = op == QueryOP.IN || op == QueryOP.NOTIN ? p.getValue().split(",") : p.getValue();
					filter.addFilterWithRealValue(column, p.getValue(), value, op);
				}
			}
		}
		if (sorts != null) {
			for (APIRequestSorts s : sorts) {
				// Sorts are appended to any already on the filter, in request order.
				filter.getFieldSortList().add(new DefaultFieldSort(s.getField(), Direction.fromString(s.getOrder())));
			}
		}
		filter.setPage(page);
		return filter;
	}

	/**
	 * Maps the text after ':' to an operator, with no suffix meaning equality. Matching is
	 * case-sensitive, so "LIKE" is rejected.
	 */
	private static QueryOP operator(String suffix) {
		switch (suffix) {
		case "":
			return QueryOP.EQUAL;
		case "like":
			return QueryOP.LIKE;
		case "in":
			return QueryOP.IN;
		case "ne":
			return QueryOP.NOT_EQUAL;
		case "ge":
			return QueryOP.GREAT_EQUAL;
		case "le":
			return QueryOP.LESS_EQUAL;
		default:
			throw new IllegalArgumentException("Unknown query operator: " + suffix);
		}
	}

	protected <T> APIPageList<T> getAPIPageList(List<T> list) {
		APIPageList<T> pageList = new APIPageList<>();
		pageList.setDataResult(list);
		// A PageList carries the page from its query, so its figures are copied: page 2, limit 20
		// and 45 rows report 3 pages.
		if (list instanceof PageList) {
			DefaultPage page = ((PageList<T>) list).getPage();
			pageList.setPageResult(new APIPageResult(page.getPageNo(), page.getLimit(), page.getTotalCount()));
		} else {
			// A plain list is treated as one page holding everything: 7 items give page 1, limit 7
			// and total 7. A null list gives limit 0, which APIPageResult reports as 1 page.
			int size = list == null ? 0 : list.size();
			pageList.setPageResult(new APIPageResult(1, size, size));
		}
		return pageList;
	}

	/**
	 * A BaseException that carries its own state gives that state and its text, filled with its values; otherwise the
	 * given code and message. The cause is the exception's message.
	 */
	protected void setExceptionResult(APIResult<?> result, int code, String message, Exception e) {
		// A null exception gives a null cause.
		setResult(result, code, message, e, e == null ? null : message(e));
	}

	/** As setExceptionResult, with the innermost cause's message as the cause */
	protected void setDeepExceptionResult(APIResult<?> result, int code, String message, Exception e) {
		Throwable root = e;
		// Walks to the innermost cause, stopping at an exception whose cause is itself; a wrapper
		// around a driver error reports the driver error's message.
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		setResult(result, code, message, e, root == null ? null : message(root));
	}

	private void setResult(APIResult<?> result, int code, String message, Exception e, String cause) {
		// A BaseException with the generic ERROR state keeps the caller's code and message; any
		// other state overrides both.
		if (e instanceof BaseException && ((BaseException) e).getState() != StateEnum.ERROR.getCode()) {
			code = ((BaseException) e).getState();
			message = text(code, message, ((BaseException) e).getArgs());
		}
		// Logs the final message with the full stack trace before the result is filled.
		logger.error(message, e);
		result.setState(code);
		result.setMessage(message);
		result.setCause(cause);
	}

	/**
	 * Finds the StateEnum with this code and formats its text with the exception's args. With no
	 * matching state, the fallback message is kept.
	 */
	private static String text(int code, String fallback, Object[] args) {
		for (StateEnum s : StateEnum.values()) {
			if (s.getCode() == code) {
				return args == null || args.length == 0 ? s.getText() : String.format(s.getText(), args);
			}
		}
		return fallback;
	}

	/**
	 * Never returns null: an exception without a message is named by its class.
	 */
	private static String message(Throwable e) {
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}

	/**
	 * Returns null on a thread with no bound request, such as a background task.
	 */
	protected HttpServletRequest getRequest() {
		ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		return attrs == null ? null : attrs.getRequest();
	}

	protected HttpServletResponse getResponse() {
		ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		return attrs == null ? null : attrs.getResponse();
	}

	protected MapBuilder builder() {
		return new MapBuilder();
	}

	/**
	 * A fluent builder over an insertion-ordered map; build returns the live map, so later puts
	 * still change it.
	 */
	public static class MapBuilder {
		private final Map<String, Object> map = new LinkedHashMap<>();

		public MapBuilder put(String key, Object value) {
			map.put(key, value);
			return this;
		}

		public Map<String, Object> build() {
			return map;
		}
	}
}
