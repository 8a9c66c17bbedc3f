/*
 * Pairs a field name with a Direction to form one ORDER BY term.
 */
package com.lc.ibps.api.base.query;

public interface FieldSort {
	String getField();

	Direction getDirection();
}
