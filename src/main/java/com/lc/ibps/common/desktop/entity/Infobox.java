/*
 * Mutable box bean with display strings, two int stat fields, an access token, a tenant id and a
 * message, all reached through plain getters and setters. The four constructors fill different
 * subsets of these fields, and any field a constructor does not set keeps its Java default until a
 * setter is called.
 */
package com.lc.ibps.common.desktop.entity;

public class Infobox {
	private String icon;
	private String color;
	private String dataText;
	private String dataContent;
	private String url;
	private String alias;
	private String statData;
	/**
	 * No constructor sets statType or statStatus, so both stay 0 until their setters run.
	 */
	private int statType;
	private int statStatus;
	private String accessToken;
	private String tenantId;
	/**
	 * Null until set; DashboardWorker writes a failure cause here only while it is still null, so
	 * a message set earlier is kept.
	 */
	private String message;

	public Infobox() {
	}

	public Infobox(String accessToken, String tenantId) {
		this.accessToken = accessToken;
		this.tenantId = tenantId;
	}

	/**
	 * The parameter order differs from the field order: dataContent comes before url and alias,
	 * and dataText comes last, so arguments passed in field order land in the wrong fields.
	 */
	public Infobox(String icon, String color, String dataContent, String url, String alias, String dataText) {
		this.icon = icon;
		this.color = color;
		this.dataContent = dataContent;
		this.url = url;
		this.alias = alias;
		this.dataText = dataText;
	}

	public Infobox(String accessToken, String tenantId, String icon, String color, String dataContent, String url, String alias, String dataText) {
		// Runs the display constructor first and then sets the token and tenant, so the result is
		// the six-argument box plus those two fields.
		this(icon, color, dataContent, url, alias, dataText);
		this.accessToken = accessToken;
		this.tenantId = tenantId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getDataText() {
		return dataText;
	}

	public void setDataText(String dataText) {
		this.dataText = dataText;
	}

	public String getDataContent() {
		return dataContent;
	}

	public void setDataContent(String dataContent) {
		this.dataContent = dataContent;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getStatData() {
		return statData;
	}

	public void setStatData(String statData) {
		this.statData = statData;
	}

	public int getStatType() {
		return statType;
	}

	public void setStatType(int statType) {
		this.statType = statType;
	}

	public int getStatStatus() {
		return statStatus;
	}

	public void setStatStatus(int statStatus) {
		this.statStatus = statStatus;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
