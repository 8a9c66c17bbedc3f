/*
 * Service contract for countersign tasks. It adds signers to a task with message types and a
 * reason. It also works out which PrivilegeMode values a user holds on a SignNodeDefine, from the
 * user's groups, the variables and the business data.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import java.util.List;
import java.util.Map;

public interface SignService {
	ResultMessage addSignTask(String userId, boolean isSuper, String taskId, String[] userIds, String[] msgTypes, String reason);
	List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine signNode, Map<String, Object> variables, DataObjectModel dataObject);
}
