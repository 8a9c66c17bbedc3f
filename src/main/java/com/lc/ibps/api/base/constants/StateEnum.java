/*
 * Lists the numeric status codes and default Chinese texts that responses and exceptions carry.
 * Each constant pairs a code with a text. Texts containing %s are templates that take one
 * argument, e.g. String.format(ERROR_PARTY_PARAMETER_EMPTY.getText(), "id"). No two constants
 * share a code, so each code leads back to one constant. ERROR (500) is the state BaseException
 * falls back to when none is given.
 */
package com.lc.ibps.api.base.constants;

/**
 * 接口返回状态码
 */
public enum StateEnum {
	SUCCESS(200, "成功"),
	WARN(300, "警告"),
	ERROR(500, "系统错误"),
	ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST(401, "用户登录信息丢失"),
	ERROR_PARTY_PARAMETER_EMPTY(60101, "参数【%s】不能为空"),
	ERROR_FORM_DEAL_COPY_FORM_DATA(60201, "处理复制表单数据出错：%s"),
	ERROR_BPMN(60300, "流程处理出错"),
	ERROR_BPMN_TASK(60301, "任务处理出错"),
	ERROR_BPMN_NO_TASK(60302, "任务不存在"),
	ERROR_BPMN_LOCKED_TASK(60303, "任务已被锁定"),
	ERROR_BPMN_SUSPEND_TASK(60304, "任务已挂起"),
	ERROR_BPMN_PERMISSION_TASK(60305, "没有处理该任务的权限"),
	ERROR_BPMN_HANDLING_TASK(60306, "任务正在处理中"),
	ERROR_BPMN_TASK_NO_USER(60307, "下一节点没有执行人"),
	ERROR_BPMN_FORM_CONFIGURATION(60308, "流程表单配置有误"),
	ERROR_BPMN_DATA_ID(60310, "业务数据id不能为空"),
	ERROR_BPMN_DEFINITION_EMPTY(60320, "流程定义设置数据为空"),
	ERROR_BPMN_DEFINITION_EXISTING_INSTANCE(60321, "业务数据【%s】已存在流程实例"),
	ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY(60322, "表单key不能为空"),
	ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST(60323, "流程定义id【%s】不存在"),
	ERROR_BPMN_DEFINITION_ID_EMPTY(60324, "流程定义id为空"),
	ERROR_BPMN_DEFINITION_INCOMPLETE(60325, "流程定义不完整"),
	ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST(60326, "流程定义key【%s】不存在"),
	ERROR_BPMN_DEFINITION_NOT_FOUND(60327, "流程定义不存在"),
	/**
	 * Same text as ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST but a different code, so callers that
	 * match on the code must pick one of the two.
	 */
	ERROR_BPMN_NOT_EXISTED_KEY(60328, "流程定义key【%s】不存在"),
	ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED(60330, "流程定义【%s】已挂起"),
	ERROR_BPMN_INST_APPROVED(60331, "流程实例已审批，不能再启动"),
	ERROR_BPMN_INST_DATA_FOR_THE_STARTED_PROCESS_EXIST(60332, "已启动流程的数据已存在"),
	ERROR_BPMN_INST_ID(60333, "流程实例id为空"),
	ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED(60334, "流程实例【%s】已存在"),
	ERROR_BPMN_INST_INSTANCES_ALREADY_ASSOCIATED(60335, "已关联流程实例"),
	ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES(60336, "不支持配置多个触发流程"),
	ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED(60337, "未配置触发流程");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
