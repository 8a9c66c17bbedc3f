/*
 * Looks up one type record by its id, wrapped in an APIResult.
 */
package com.lc.ibps.common.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.cat.persistence.entity.TypePo;

public interface ITypeService {
	APIResult<TypePo> get(String typeId);
}
