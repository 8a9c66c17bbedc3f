/*
 * Loads a definition's business record from the form server, either the record under an instance's
 * business key or an empty one for a start. Both public methods go through load, which reads the
 * business-object settings from the definition reader. load returns null when no business object
 * with a key is set, and throws when the form server reports a failure.
 */
package com.lc.ibps.bpmn.service.impl;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

/** Business data of the definition's business object, through the form server; null when it has none. */
@Service
public class BpmBoServiceImpl implements BpmBoService {
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	@Lazy
	private IBoInstanceService boInstanceService;

	// the record under the instance's business key
	@Override
	public DataObjectModel getDataObjectModelByInst(IBpmProcInst inst) {
		// The instance must be a BpmInstPo, because the definition id is read from that type; a
		// null instance returns null before any lookup.
		return inst == null ? null : load(((BpmInstPo) inst).getProcDefId(), inst.getBizKey());
	}

	// an empty record, for a start
	@Override
	public DataObjectModel getDataObjectModelByDefId(String defId) {
		return load(defId, null);
	}

	private DataObjectModel load(String defId, String id) {
		// Expects defId to name a definition the reader can load, because the extended settings
		// are read from its model right away.
		ProcBoDefine bo = bpmDefineReader.getBpmProcDefine(defId).getBpmProcExtendDefine().getBoDefine();
		if (bo == null || StringUtil.isBlank(bo.getKey())) {
			return null;
		}
		// The save type, key and version come from the definition's settings; a null id asks for
		// an empty record.
		APIResult<DataObjectModel> result = boInstanceService.getDataObject(bo.getSaveType(), id, bo.getKey(), bo.getVersion());
		// A failed call becomes an exception that carries the server's state and cause, so a
		// failure never comes back as a null record.
		if (!result.isSuccess()) {
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
		return result.getData();
	}
}
