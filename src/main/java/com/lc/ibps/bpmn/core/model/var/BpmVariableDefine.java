/*
 * Serializable bean for one variable of a process definition, plus a static converter from text to
 * the variable's Java type. getValue normalises the type name and returns text types as they are.
 * Other types become Integer, Long, Double, Float, Boolean or Date, with dates handled by
 * parseDate.
 */
package com.lc.ibps.bpmn.core.model.var;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

/** A process variable of a definition (nodeId empty: global). */
public class BpmVariableDefine implements IBpmVariableDefine, Serializable {
	private static final long serialVersionUID = 1L;
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
	private String key;
	private String name;
	/** string, int, long, double, float, boolean, date */
	private String dataType = "string";
	private Object defaultVal;
	private String nodeId;

	/** The value converted to the data type; blank gives null except for strings. */
	public static Object getValue(String dataType, String value) {
		if (value == null) return null;
		String type = dataType == null ? "string" : dataType.trim().toLowerCase();
		if ("string".equals(type) || "varchar".equals(type) || "clob".equals(type)) return value;
		String v = value.trim();
		if (v.isEmpty()) return null;
		switch (type) {
		// Going through BigDecimal accepts "12.0" as 12 and "1e2" as 100. intValueExact throws
		// ArithmeticException for "12.5" or for a value outside the int range.
		case "int": case "integer": return new BigDecimal(v).intValueExact();
		case "long": return new BigDecimal(v).longValueExact();
		case "double": case "number": return Double.valueOf(v);
		case "float": return Float.valueOf(v);
		case "boolean": return Boolean.valueOf(v);
		case "date": return parseDate(v);
		default: return value;
		}
	}

	private static java.util.Date parseDate(String v) {
		// A run of nine or more digits is read as epoch milliseconds, e.g. "1000000000" is one
		// billion ms after 1970. Shorter digit runs go on to the patterns.
		if (v.matches("\\d{9,}")) return new java.util.Date(Long.parseLong(v));
		// The longest pattern is tried first because parse stops where a pattern ends and ignores
		// trailing text. If "yyyy-MM-dd" came first it would match a full timestamp and drop its
		// time part.
		for (String f : DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(f);
			// Non-lenient, so a month of 13 or a day of 32 throws instead of rolling over into the
			// next year or month.
			format.setLenient(false);
			try {
				return format.parse(v);
			} catch (ParseException e) {
				// next format
			}
		}
		throw new IllegalArgumentException("not a date: " + v);
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDataType() { return dataType; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public Object getDefaultVal() { return defaultVal; }
	public void setDefaultVal(Object defaultVal) { this.defaultVal = defaultVal; }
	public String getNodeId() { return nodeId; }
	public void setNodeId(String nodeId) { this.nodeId = nodeId; }
}
