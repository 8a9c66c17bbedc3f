/*
 * Command that carries everything needed to finish tasks, on top of what ActionCmd holds. That
 * covers the single task id or the batch of ids, the chosen action alias, the opinion and the
 * identity giving it, the countersign trigger, handler and back-hand options, a super-user flag
 * and a flag to skip form validation. It is a plain mutable bean. BpmTaskActionService takes it
 * for finishing a single task or a batch, and BpmFormService sets form options on it for a node of
 * an instance.
 */
package com.lc.ibps.bpmn.cmd;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

public class IbpsTaskFinishCmd extends ActionCmd {
	private String taskId;
	/** comma-separated, for batch actions */
	private String taskIds;
	private String actionAlias;
	private String approvalOpinion;
	private String opinionIdentity;
	/**
	 * A primitive field, so a command that never sets it reads false, never null.
	 */
	private boolean superUser;
	/**
	 * Held as text, not as a boolean, so callers must compare its string form.
	 */
	private String triggerMultiInstance;
	private String triggerUsers;
	private String backHandMode;
	private String directHandlerSign;
	/**
	 * Also a primitive that defaults to false, so form validation stays on unless a caller turns
	 * it off.
	 */
	private boolean skipFormValidation;

	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public String getTaskIds() { return taskIds; }
	public void setTaskIds(String taskIds) { this.taskIds = taskIds; }
	public String getActionAlias() { return actionAlias; }
	public void setActionAlias(String actionAlias) { this.actionAlias = actionAlias; }
	public String getApprovalOpinion() { return approvalOpinion; }
	public void setApprovalOpinion(String approvalOpinion) { this.approvalOpinion = approvalOpinion; }
	public String getOpinionIdentity() { return opinionIdentity; }
	public void setOpinionIdentity(String opinionIdentity) { this.opinionIdentity = opinionIdentity; }
	public boolean isSuperUser() { return superUser; }
	public void setSuperUser(boolean superUser) { this.superUser = superUser; }
	public String getTriggerMultiInstance() { return triggerMultiInstance; }
	public void setTriggerMultiInstance(String triggerMultiInstance) { this.triggerMultiInstance = triggerMultiInstance; }
	public String getTriggerUsers() { return triggerUsers; }
	public void setTriggerUsers(String triggerUsers) { this.triggerUsers = triggerUsers; }
	public String getBackHandMode() { return backHandMode; }
	public void setBackHandMode(String backHandMode) { this.backHandMode = backHandMode; }
	public String getDirectHandlerSign() { return directHandlerSign; }
	public void setDirectHandlerSign(String directHandlerSign) { this.directHandlerSign = directHandlerSign; }
	public boolean isSkipFormValidation() { return skipFormValidation; }
	public void setSkipFormValidation(boolean skipFormValidation) { this.skipFormValidation = skipFormValidation; }
}
