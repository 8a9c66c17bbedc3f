/*
 * Bean for one favorites entry: a key, a URL and a list of data items of any element type, with
 * plain getters and setters.
 */
package com.lc.ibps.common.desktop.entity;

import java.util.List;

public class Favorites {
	private String key;
	private String url;
	private List<?> data;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<?> getData() {
		return data;
	}

	public void setData(List<?> data) {
		this.data = data;
	}
}
