/*
 * Read-only view of a parsed process: its id, key and name, its node definitions, and a typed
 * extension holding process-wide settings.
 */
package com.lc.ibps.bpmn.api.model.define;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import java.util.List;

public interface IBpmProcDefine<T extends IBpmProcExtendDefine> {
	String getProcDefineId();
	String getProcDefineKey();
	String getName();
	List<IBpmNodeDefine> getNodes();
	T getBpmProcExtendDefine();
}
