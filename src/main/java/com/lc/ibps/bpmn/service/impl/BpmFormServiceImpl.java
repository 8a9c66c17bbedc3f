package com.lc.ibps.bpmn.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.form.FormModel;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.form.api.IFormDefService;

/** Forms come from the definition's settings (the global form; nodes have no forms of their own). */
@Service
public class BpmFormServiceImpl implements BpmFormService {
	/**
	 * Name of the transit variable carrying the form key.
	 */
	public static final String FORM_KEY = "formKey_";
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Resource
	@Lazy
	private BpmApprovalService bpmApprovalService;
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	@Resource
	@Lazy
	private BpmBoService bpmBoService;
	@Autowired
	@Lazy
	private IFormDefService formDefService;
	@Resource
	private JdbcTemplate jdbcTemplate;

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
		// A form of type NONE is not null here, so it still yields a model.
		if (form == null || form.getType() == null) {
			return null;
		}
		FormModel model = new FormModel();
		model.setType(form.getType());
		model.setKey(form.getFormValue());
		model.setName(form.getName());
		model.setFormValue(form.getFormValue());
		model.setFormSource(form.getType().value());
		// the form's JSON, for an inner form (the form server's)
		model.setFormData(form.getType() == FormCategory.INNER ? formDefService.getFormDataByFormKey(form.getFormValue()).getData() : null);
		return model;
	}

	@Override
	public IFormModel getByDefId(String defId, String nodeId, IBpmProcInst inst) {
		return getByDefId(defId, inst == null ? null : inst.getId());
	}

	private IExtForm globalForm(String defId) {
		return bpmDefineReader.getBpmProcDefine(defId).getBpmProcExtendDefine().getGlobalForm();
	}

	// the instance (running or ended), its form model and attributes with its opinions (getFormInstData adds the data)
	@Override
	public Map<String, Object> instFormInfoByInstId(String instId, String userId) {
		BpmInstPo inst = bpmInstRepository.getWithHistory(instId);
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText());
		}
		Map<String, Object> map = new HashMap<>();
		map.put("inst", inst);
		map.put("formModel", getByDefId(inst.getProcDefId(), null, inst));
		// A mutable copy, to which getFormInstData can add the instance's data.
		map.put("attributes", new HashMap<>(getFormOpinion(inst.getProcDefId(), instId, userId)));
		return map;
	}

	// the form opinions plus the approval history (flowHistory)
	@Override
	public Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId) {
		Map<String, Object> map = new HashMap<>(getFormOpinion(defId, instId, userId));
		map.put("flowHistory", bpmApprovalService.setAuditorInfo(bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, userId), true));
		return map;
	}

	// opinionList: the opinions given so far (nodeId, nodeName, auditor, auditorName, status, opinion, completeTime);
	// opinion: the one the user saved on an open task of the instance ("" when none)
	@Override
	public Map<String, Object> getFormOpinion(String defId, String instId, String userId) {
		// OPINION_ is cast to VARCHAR so both tables give one column type in the union and the
		// opinion comes back as a string.
		String select = "SELECT NODE_ID_ \"nodeId\", NODE_NAME_ \"nodeName\", AUDITOR_ \"auditor\", AUDITOR_NAME_ \"auditorName\", STATUS_ \"status\","
				+ " CAST(OPINION_ AS VARCHAR) \"opinion\", COMPLETE_TIME_ \"completeTime\" FROM %s WHERE PROC_INST_ID_=? AND COMPLETE_TIME_ IS NOT NULL AND OPINION_ IS NOT NULL";
		Map<String, Object> map = new HashMap<>();
		// UNION ALL over the live and history tables, hence instId twice; rows of both are ordered
		// together by completion time.
		List<Map<String, Object>> opinions = jdbcTemplate.queryForList("SELECT * FROM (" + String.format(select, "ibps_bpm_approval") + " UNION ALL "
				+ String.format(select, "ibps_bpm_approval_his") + ") o ORDER BY \"completeTime\"", instId, instId);
		// Hidden opinions are removed entirely here, whereas findApprovalHisIgnoreFirstSkip only
		// clears them.
		opinions.removeIf(o -> bpmApprovalService.isOpinionHidden(defId, (String) o.get("nodeId"), o.get("auditor"), userId));
		map.put("opinionList", opinions);
		// An opinion saved but not yet submitted: the user's row with no completion time.
		List<String> saved = jdbcTemplate.queryForList("SELECT OPINION_ FROM ibps_bpm_approval WHERE PROC_INST_ID_=? AND AUDITOR_=? AND COMPLETE_TIME_ IS NULL"
				+ " AND OPINION_ IS NOT NULL", String.class, instId, userId);
		// With several such rows the first one returned is used; the query sets no order.
		map.put("opinion", saved.isEmpty() ? "" : saved.get(0));
		return map;
	}

	// the instance's instId, subject, bizKey, instStatus, createBy, business data (boData) and the form JSON (formData) into attributes
	@Override
	public void getFormInstData(String defId, String instId, String userId, String formData, Map<String, Object> attributes) {
		BpmInstPo inst = bpmInstRepository.getWithHistory(instId);
		// For an unknown instance only formData can be added.
		if (inst != null) {
			attributes.put("instId", inst.getId());
			attributes.put("subject", inst.getSubject());
			attributes.put("bizKey", inst.getBizKey());
			attributes.put("instStatus", inst.getStatus());
			attributes.put("createBy", inst.getCreateBy());
			DataObjectModel data = bpmBoService.getDataObjectModelByInst(inst);
			attributes.put("boData", data == null ? null : data.getData());
		}
		// A null formData leaves any value already in attributes.
		if (formData != null) {
			attributes.put("formData", formData);
		}
	}
}
