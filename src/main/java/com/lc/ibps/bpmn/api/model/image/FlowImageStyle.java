/*
 * Serializable bean for how an element of a flow image is outlined: a border colour string and a
 * border width. BpmProcStatusService returns a string-keyed map of these for a process instance.
 */
package com.lc.ibps.bpmn.api.model.image;

import java.io.Serializable;

public class FlowImageStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	private String borderColor;
	private int borderWidth;
	/**
	 * Leaves the colour null and the width 0 until the setters are called.
	 */
	public FlowImageStyle() {}
	public FlowImageStyle(String borderColor, int borderWidth) { this.borderColor = borderColor; this.borderWidth = borderWidth; }
	public String getBorderColor() { return borderColor; }
	public void setBorderColor(String borderColor) { this.borderColor = borderColor; }
	public int getBorderWidth() { return borderWidth; }
	public void setBorderWidth(int borderWidth) { this.borderWidth = borderWidth; }
}
