/*
 * Lookups on a process definition by its id: the whole definition typed by its extension, the
 * start event or the start nodes, the end events, one node by id, or all nodes.
 */
package com.lc.ibps.bpmn.api.define;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import java.util.List;

public interface IBpmDefineReader {
	<T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId);
	List<IBpmNodeDefine> findStartNode(String defId);
	IBpmNodeDefine getStartEvent(String defId);
	IBpmNodeDefine getNode(String defId, String nodeId);
	List<IBpmNodeDefine> findNode(String defId);
	List<IBpmNodeDefine> findEndEvent(String defId);
}
