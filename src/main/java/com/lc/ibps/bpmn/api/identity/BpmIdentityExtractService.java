/*
 * Contract that turns a list of BpmIdentity values into a list of string-to-string maps.
 */
package com.lc.ibps.bpmn.api.identity;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import java.util.List;
import java.util.Map;

public interface BpmIdentityExtractService {
	List<Map<String, String>> extractUser(List<BpmIdentity> identities);
}
