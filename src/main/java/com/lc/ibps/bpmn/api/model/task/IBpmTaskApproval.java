/*
 * Read-only view of an approval record: its id and its qualified executors.
 */
package com.lc.ibps.bpmn.api.model.task;

import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import java.util.List;

public interface IBpmTaskApproval {
	String getId();
	List<QualifiedExecutor> getQualifiedExecutor();
}
