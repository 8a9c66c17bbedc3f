package com.lc.ibps.form.api;

import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * Permission lookups for forms.
 */
public interface IFormRightsMgrService {
	// field rights of the form at the given flow node, as JSON
	APIResult<String> getPermission2(FormPermissionVo vo);
}
