/*
 * Type record holding a name, a category key and a parent id as plain strings, on top of the
 * common fields of AbstractPo. The setters store values as given, without checks.
 */
package com.lc.ibps.common.cat.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

public class TypePo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	private String name;
	private String categoryKey;
	private String parentId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategoryKey() {
		return categoryKey;
	}

	public void setCategoryKey(String categoryKey) {
		this.categoryKey = categoryKey;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
