/*
 * Fixed pair of a field name and a sort direction, set in the constructor and never changed;
 * neither value is checked for null.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;

public class DefaultFieldSort implements FieldSort {
	private final String field;
	private final Direction direction;

	public DefaultFieldSort(String field, Direction direction) {
		this.field = field;
		this.direction = direction;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public Direction getDirection() {
		return direction;
	}
}
