/*
 * Same shape as the other task exceptions, with the locked-task code from StateEnum and a
 * caller-given message.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

public class LockedTaskException extends BaseException {
	private static final long serialVersionUID = 1L;
	public LockedTaskException(String msg) { super(StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), msg); }
}
