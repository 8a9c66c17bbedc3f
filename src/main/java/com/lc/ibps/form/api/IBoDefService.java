package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * Reads business object definitions by id, by code, or by the key of a form bound to one.
 */
public interface IBoDefService {
	APIResult<BoDefPo> get(String id);

	APIResult<BoDefPo> getByCode(String code);

	APIResult<BoDefPo> getByFormKey(String formKey);

	// the definition as JSON: id, code, name, version, pk, fk, fields, subBoDefs
	APIResult<String> manage(String defId);
}
