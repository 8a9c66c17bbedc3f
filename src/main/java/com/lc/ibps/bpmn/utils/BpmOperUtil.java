/*
 * Appends one row to ibps_bpm_oper_log per call through the JdbcTemplate bean, with a freshly
 * generated id and the current time.
 */
package com.lc.ibps.bpmn.utils;

import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;

public class BpmOperUtil {
	// a row of the instance's operation log
	public static void saveInstLog(BpmOperTypeEnum type, String userId, String content, String procInstId) {
		// The operation type is stored by its key, and userId fills the creator column.
		AppUtil.getBean(JdbcTemplate.class).update("INSERT INTO ibps_bpm_oper_log (ID_, PROC_INST_ID_, OPER_TYPE_, CONTENT_, CREATE_BY_, CREATE_TIME_)"
				+ " VALUES (?, ?, ?, ?, ?, ?)", UniqueIdUtil.getId(), procInstId, type.getKey(), content, userId, new Date());
	}
}
