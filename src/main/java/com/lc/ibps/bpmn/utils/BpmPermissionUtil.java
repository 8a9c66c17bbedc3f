/*
 * Decides whether a user may act on a task. validatePermission loads the task, throws
 * NoTaskException when it is missing, then throws PermissionException when isHandler rejects the
 * user or, if an action is given, no button has that alias. Super users are checked against all
 * buttons of the node, and other users against buttons filtered by task, user and party ids.
 * isHandler accepts a super user, the assignee, a candidate matched by user or party id, or a
 * receiver of a running change.
 */
package com.lc.ibps.bpmn.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public class BpmPermissionUtil {
	// the user may handle the task, and the action (when given) is a button the user has there (a super user: of its node)
	public static void validatePermission(String taskId, String action, String userId) {
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(taskId);
		if (task == null) {
			throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
		}
		IBpmNodeDefine node = AppUtil.getBean(IBpmDefineReader.class).getNode(task.getProcDefId(), task.getNodeId());
		// A null or empty action skips the button check, leaving only the handler test.
		if (!isHandler(task, userId) || StringUtil.isNotEmpty(action) && (isSuper(userId) ? BpmButtonUtil.getButtons(node)
				: BpmButtonUtil.getButtons(node, task, userId, PartyUtil.getPartyIds(userId))).stream().noneMatch(b -> action.equals(b.getAlias()))) {
			throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.validatePression"));
		}
	}

	private static boolean isSuper(String userId) {
		APIResult<PartyUserPo> user = AppUtil.getBean(IPartyUserService.class).get(userId);
		// A failed lookup or missing user counts as not super.
		return user.isSuccess() && user.getData() != null && user.getData().isSuper();
	}

	// a super user, the assignee, a candidate (directly or through one of the user's parties) or a receiver of a running change
	public static boolean isHandler(BpmTaskPo task, String userId) {
		// userId must be non-null, since equals is called on it.
		if (isSuper(userId) || userId.equals(task.getAssigneeId())) {
			return true;
		}
		// The user's own id joins the party ids, so one set matches both direct and party-based
		// assignments.
		Set<String> ids = new HashSet<>(PartyUtil.getPartyIds(userId));
		ids.add(userId);
		for (BpmTaskAssignPo assign : AppUtil.getBean(BpmTaskAssignRepository.class).getByTask(task.getId())) {
			if (ids.contains(assign.getExecutor())) {
				return true;
			}
		}
		// Each change row is a map whose "id" entry is compared with the same id set.
		for (Map<String, String> change : AppUtil.getBean(BpmTaskChangeRepository.class).findUserByTask(task.getId(), "running")) {
			if (ids.contains(change.get("id"))) {
				return true;
			}
		}
		return false;
	}
}
