/*
 * Plain serializable bean for a form setting: its category, display name and value, each null
 * until set.
 */
package com.lc.ibps.bpmn.model.form;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import java.io.Serializable;

/** A configured form: formValue is the form key (inner) or the URL (url/frame). */
public class ExtForm implements IExtForm, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Decides how formValue is read, as the class comment says; nothing here keeps the two fields
	 * in step.
	 */
	private FormCategory type;
	private String name;
	private String formValue;
	public FormCategory getType() { return type; }
	public void setType(FormCategory type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFormValue() { return formValue; }
	public void setFormValue(String formValue) { this.formValue = formValue; }
}
