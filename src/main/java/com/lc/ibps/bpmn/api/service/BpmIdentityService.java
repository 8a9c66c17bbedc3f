/*
 * Resolves the handlers of a node, for a definition or a running instance, with preview flags and
 * an optional extraction flag.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import java.util.List;

public interface BpmIdentityService {
	List<BpmIdentity> findByDefIdNodeIdData(String startId, String defId, String instId, String nodeId, boolean runtimePreview, boolean preview);
	List<BpmIdentity> getByNode(String instId, String nodeId, boolean extract);
}
