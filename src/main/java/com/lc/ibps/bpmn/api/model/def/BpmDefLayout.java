/*
 * Serializable geometry of a process diagram: the definition id, name and overall width and
 * height, plus a list of BpmNodeLayout entries holding each node's id, name, type and box. Every
 * size is a plain float that no method computes or checks.
 */
package com.lc.ibps.bpmn.api.model.def;

import com.lc.ibps.bpmn.api.constant.NodeType;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BpmDefLayout implements Serializable {
	private static final long serialVersionUID = 1L;
	private String defId;
	private String name;
	private float width;
	private float height;
	/**
	 * Starts as an empty list, but setListLayout keeps whatever it is given, null included.
	 */
	private List<BpmNodeLayout> listLayout = new ArrayList<BpmNodeLayout>();

	/**
	 * Static nested, so it is created without an outer BpmDefLayout; the no-arg constructor leaves
	 * the floats at 0 and the other fields null.
	 */
	public static class BpmNodeLayout implements Serializable {
		private static final long serialVersionUID = 1L;
		private String nodeId;
		private String name;
		private NodeType nodeType;
		/**
		 * Filled by the seven-argument constructor in the order x, y, width, height.
		 */
		private float x, y, width, height;
		public BpmNodeLayout() {}
		public BpmNodeLayout(String nodeId, String name, NodeType nodeType, float x, float y, float width, float height) {
			this.nodeId = nodeId; this.name = name; this.nodeType = nodeType; this.x = x; this.y = y; this.width = width; this.height = height;
		}
		public String getNodeId() { return nodeId; }
		public void setNodeId(String nodeId) { this.nodeId = nodeId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public NodeType getNodeType() { return nodeType; }
		public void setNodeType(NodeType nodeType) { this.nodeType = nodeType; }
		public float getX() { return x; }
		public void setX(float x) { this.x = x; }
		public float getY() { return y; }
		public void setY(float y) { this.y = y; }
		public float getWidth() { return width; }
		public void setWidth(float width) { this.width = width; }
		public float getHeight() { return height; }
		public void setHeight(float height) { this.height = height; }
	}
	public String getDefId() { return defId; }
	public void setDefId(String defId) { this.defId = defId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public float getWidth() { return width; }
	public void setWidth(float width) { this.width = width; }
	public float getHeight() { return height; }
	public void setHeight(float height) { this.height = height; }
	public List<BpmNodeLayout> getListLayout() { return listLayout; }
	public void setListLayout(List<BpmNodeLayout> listLayout) { this.listLayout = listLayout; }
}
