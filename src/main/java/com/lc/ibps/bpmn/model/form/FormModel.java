/*
 * Plain serializable bean that carries a resolved form's category, key, name, value, source and
 * data as strings. It has no logic or defaults, so every field is null until set.
 */
package com.lc.ibps.bpmn.model.form;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import java.io.Serializable;

/** The form resolved for a start or a task: key, source and form JSON (formData). */
public class FormModel implements IFormModel, Serializable {
	private static final long serialVersionUID = 1L;
	private FormCategory type;
	/**
	 * key and formValue are separate fields, and neither is derived from the other.
	 */
	private String key;
	private String name;
	private String formValue;
	private String formSource;
	/**
	 * Holds the form JSON as raw text; nothing here parses or checks it.
	 */
	private String formData;
	public FormCategory getType() { return type; }
	public void setType(FormCategory type) { this.type = type; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFormValue() { return formValue; }
	public void setFormValue(String formValue) { this.formValue = formValue; }
	public String getFormSource() { return formSource; }
	public void setFormSource(String formSource) { this.formSource = formSource; }
	public String getFormData() { return formData; }
	public void setFormData(String formData) { this.formData = formData; }
}
