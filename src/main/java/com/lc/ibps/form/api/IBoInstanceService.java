package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * Reads, creates and stores business object records.
 */
public interface IBoInstanceService {
	// the stored record, or an empty one when id is empty
	APIResult<DataObjectModel> getDataObject(String saveType, String id, String boCode, Integer version);

	/**
	 * Builds a data object from the values in vo.
	 */
	APIResult<DataObjectModel> createDataObject(DataObjectVo vo);

	// stores data (with newData merged over it); returns the record id
	APIResult<String> mergeDataObject(DataObjectModel dataObject);
}
