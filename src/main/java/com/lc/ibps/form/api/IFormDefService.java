/*
 * Reads a form by its form key, either as its bo binding or as JSON.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

public interface IFormDefService {
	APIResult<FormBoPo> getFormBoByFormKey(String formKey);

	// the form as JSON
	APIResult<String> getFormDataByFormKey(String formKey);
}
