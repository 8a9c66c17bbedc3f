package com.lc.ibps.base.core.exception;

import com.lc.ibps.api.base.constants.StateEnum;

public class PermissionException extends BaseException {
	private static final long serialVersionUID = 1L;

	public PermissionException(String msg) {
		// The state is always 60305 (ERROR_BPMN_PERMISSION_TASK), whatever the message.
		super(StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), msg);
	}
}
