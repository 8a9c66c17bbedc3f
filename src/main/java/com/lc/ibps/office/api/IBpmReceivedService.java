/*
 * Counts of the caller's received work, each wrapped in an APIResult: completed items, handled
 * ended instances, handled tasks, and pending tasks in total or split by how they reach the user.
 */
package com.lc.ibps.office.api;

import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

public interface IBpmReceivedService {
	APIResult<Integer> completedCount(APIRequest request);

	APIResult<Integer> handledEndCount(APIRequest request);

	APIResult<Integer> handledTaskCount(APIRequest request);

	/**
	 * Each task is counted once even when it reaches the user in several ways, so this total can
	 * be less than the sum of the split counts.
	 */
	APIResult<Integer> pendingCount(APIRequest request);

	APIResult<Integer> pending4UserCount(APIRequest request);

	APIResult<Integer> pending4OrgCount(APIRequest request);

	APIResult<Integer> pending4OrgManagerCount(APIRequest request);

	APIResult<Integer> pending4RoleCount(APIRequest request);

	APIResult<Integer> pending4PositionCount(APIRequest request);

	APIResult<Integer> pending4GroupCount(APIRequest request);

	APIResult<Integer> pending4AssigneeCount(APIRequest request);

	APIResult<Integer> pending4ShiftCount(APIRequest request);
}
