package com.lc.ibps.bpmn.service.impl;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.form.FormModel;

/** Forms come from the definition's settings (the global form; nodes have no forms of their own). */
@Service
public class BpmFormServiceImpl implements BpmFormService {
	public static final String FORM_KEY = "formKey_";
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;

	// the form key, for the instance row
	@Override
	public void setFormOptions(IbpsProcInstCmd cmd, String defId) {
		IExtForm form = globalForm(defId);
		cmd.addTransitVars(FORM_KEY, form == null ? null : form.getFormValue());
	}

	@Override
	public void setFormOptions(IbpsTaskFinishCmd cmd, String defId, String nodeId, IBpmProcInst inst) {
		IExtForm form = globalForm(defId);
		cmd.addTransitVars(FORM_KEY, form == null ? null : form.getFormValue());
	}

	// null when the definition has no form; key = the form key (inner) or URL
	@Override
	public IFormModel getByDefId(String defId, String instId) {
		IExtForm form = globalForm(defId);
		if (form == null || form.getType() == null) {
			return null;
		}
		FormModel model = new FormModel();
		model.setType(form.getType());
		model.setKey(form.getFormValue());
		model.setName(form.getName());
		model.setFormValue(form.getFormValue());
		model.setFormSource(form.getType().value());
		return model;
	}

	@Override
	public IFormModel getByDefId(String defId, String nodeId, IBpmProcInst inst) {
		return getByDefId(defId, inst == null ? null : inst.getId());
	}

	private IExtForm globalForm(String defId) {
		return bpmDefineReader.getBpmProcDefine(defId).getBpmProcExtendDefine().getGlobalForm();
	}

	@Override
	public Map<String, Object> instFormInfoByInstId(String instId, String userId) {
		throw new UnsupportedOperationException("instance form information");
	}

	@Override
	public Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId) {
		throw new UnsupportedOperationException("form opinions and approval history");
	}

	@Override
	public Map<String, Object> getFormOpinion(String defId, String instId, String userId) {
		throw new UnsupportedOperationException("form opinions");
	}

	@Override
	public void getFormInstData(String defId, String instId, String userId, String formData, Map<String, Object> attributes) {
		throw new UnsupportedOperationException("form data of an instance");
	}
}
