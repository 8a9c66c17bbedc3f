/*
 * Deletes workflow data from the ibps_bpm_* tables and the engine's act_* tables. It can clear one
 * instance, every instance matching a definition key or business key, or everything. Each endpoint
 * builds an ordered map from DELETE text to parameter rows and hands it to
 * mybatisTemplateProvider.execute in a single call, turning any exception into an error APIResult.
 * genClearDataSql supplies one instance's statements, genClearDataSqlWithSubs extends them
 * recursively with sub-instances from findSubs, and mergeSql folds further instances into the same
 * keys as extra rows. clearAll uses the parameterless variant, which empties the same tables
 * without conditions.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmDataService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <p>Description: 流程数据清理服务 </p>
 *
 */
@Service
public class BpmDataProvider extends GenericProvider implements IBpmDataService {
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	/**
	 * History counterpart, consulted when an instance is not in the live table and in every
	 * filtered clear.
	 */
	@Resource
	@Lazy
	private BpmInstHisRepository bpmInstHisRepository;
	/**
	 * Runs the whole statement map built by the private methods below.
	 */
	@Autowired
	@Lazy
	protected MybatisTemplateProvider mybatisTemplateProvider;

	/**
	 * Clears one instance and, through genClearDataSqlWithSubs, its sub-instances. instId is the
	 * platform id; the engine id needed for the act_* tables is read from whichever table holds
	 * the record.
	 */
	@Override
	@ApiOperation(value = "清除流程数据", notes = "清除流程数据", hidden = true, extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> clearDataByInstId(
			@ApiParam(name = "instId", value = "实例id", required = true) @RequestParam(name = "instId", required = true) String instId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String bpmnInstId = null;
			// 先从实例表里面查找，没有的话去历史表继续查找
			BpmInstPo bpmInstPo = bpmInstRepository.get(instId);
			if (BeanUtils.isEmpty(bpmInstPo)) {
				BpmInstHisPo bpmInstHisPo = bpmInstHisRepository.get(instId);
				bpmnInstId = bpmInstHisPo.getBpmnInstId();
			} else {
				bpmnInstId = bpmInstPo.getBpmnInstId();
			}
			// When either id is blank, genClearDataSqlWithSubs returns null, and that null is what
			// execute receives.
			Map<String, List<Object[]>> sqls = genClearDataSqlWithSubs(instId, bpmnInstId);
			mybatisTemplateProvider.execute(sqls);
			result.setMessage("success");
		} catch (Exception e) {
			// Any exception from the lookups, from statement building or from execute ends up
			// here, so the result carries ERROR_BPMN instead of the success message.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Builds a filter of PROC_DEF_KEY_ equal to defKey with the page cleared, then lets clearData
	 * search both instance tables with it.
	 */
	@Override
	@ApiOperation(value = "清除流程数据", notes = "清除流程数据", hidden = true, extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> clearDataByDefKey(@ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			DefaultQueryFilter queryFilter = new DefaultQueryFilter();
			queryFilter.addFilterWithRealValue("PROC_DEF_KEY_", defKey, defKey, QueryOP.EQUAL);
			queryFilter.setPage(null);
			clearData(queryFilter);
			result.setMessage("success");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Same flow as clearDataByDefKey, but the filter matches BIZ_KEY_ against bizKey.
	 */
	@Override
	@ApiOperation(value = "清除流程数据", notes = "清除流程数据", hidden = true, extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> clearDataByBizId(@ApiParam(name = "bizKey", value = "业务主键", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			DefaultQueryFilter queryFilter = new DefaultQueryFilter();
			queryFilter.addFilterWithRealValue("BIZ_KEY_", bizKey, bizKey, QueryOP.EQUAL);
			queryFilter.setPage(null);
			clearData(queryFilter);
			result.setMessage("success");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Empties every table that the per-instance clear touches, with no condition and no lookup
	 * first.
	 */
	@Override
	@ApiOperation(value = "清除所有流程数据", notes = "清除所有流程数据", hidden = true, extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> clearAll() {
		APIResult<Void> result = new APIResult<Void>();
		try {
			Map<String, List<Object[]>> sqls = genClearDataSql();
			mybatisTemplateProvider.execute(sqls);
			result.setMessage("success");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Applies one filter to both the live and the history table, merges the statements of every
	 * hit and runs them in one execute call. With no hits, the map stays empty but is still
	 * executed. Example: two live instances and one historic instance, none with subs, give one
	 * entry per SQL text, each holding three parameter rows.
	 */
	private void clearData(DefaultQueryFilter queryFilter) {
		// 实例表和历史表中符合条件的实例都要清除
		List<BpmInstPo> bpmInstPos = bpmInstRepository.query(queryFilter);
		Map<String, List<Object[]>> all = new LinkedHashMap<>();
		if (BeanUtils.isNotEmpty(bpmInstPos)) {
			for (BpmInstPo bpmInstPo : bpmInstPos) {
				Map<String, List<Object[]>> sqls = genClearDataSqlWithSubs(bpmInstPo.getId(), bpmInstPo.getBpmnInstId());
				mergeSql(all, sqls);
			}
		}
		List<BpmInstHisPo> bpmInstHisPos = bpmInstHisRepository.query(queryFilter);
		if (BeanUtils.isNotEmpty(bpmInstHisPos)) {
			for (BpmInstHisPo bpmInstHisPo : bpmInstHisPos) {
				Map<String, List<Object[]>> sqls = genClearDataSqlWithSubs(bpmInstHisPo.getId(), bpmInstHisPo.getBpmnInstId());
				mergeSql(all, sqls);
			}
		}
		mybatisTemplateProvider.execute(all);
	}

	/**
	 * Folds one instance's statements into the batch. A statement text already present keeps its
	 * first position and gains another parameter row. Two instances therefore give one entry per
	 * SQL with two Object[] rows, not two entries. An instance without statements (a blank id)
	 * adds nothing.
	 */
	private void mergeSql(Map<String, List<Object[]>> all, Map<String, List<Object[]>> sqls) {
		if (sqls == null) {
			return;
		}
		for (Map.Entry<String, List<Object[]>> entry : sqls.entrySet()) {
			all.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
		}
	}

	// the instance's deletes, with those of the sub-process instances its call activities started
	private Map<String, List<Object[]>> genClearDataSqlWithSubs(String instId, String bpmnInstId) {
		Map<String, List<Object[]>> sqls = genClearDataSql(instId, bpmnInstId);
		// A null map means a blank id, so findSubs is skipped. Each sub's ID_ and BPMN_INST_ID_
		// feed a recursive call, so nesting is followed to any depth. Every sub yields the same
		// SQL texts, so mergeSql only appends rows: parent A with sub B gives each key the rows
		// [A] then [B].
		for (Map<String, Object> sub : sqls == null ? List.<Map<String, Object>>of() : bpmInstRepository.findSubs(instId)) {
			mergeSql(sqls, genClearDataSqlWithSubs((String) sub.get("ID_"), (String) sub.get("BPMN_INST_ID_")));
		}
		return sqls;
	}

	/**
	 * Wraps the argument array as the only parameter row of one statement. The list is a mutable
	 * ArrayList, so mergeSql can append further rows to it.
	 */
	private static List<Object[]> params(Object... values) {
		List<Object[]> list = new ArrayList<>();
		list.add(values);
		return list;
	}

	/**
	 * Builds the DELETE statements for one instance, keyed by SQL text in insertion order. instId
	 * binds the ibps_bpm_* statements and bpmnInstId binds the act_* ones; a blank value for
	 * either returns null instead of a map.
	 */
	private Map<String, List<Object[]>> genClearDataSql(String instId, String bpmnInstId) {
		if(StringUtil.isBlank(instId) || StringUtil.isBlank(bpmnInstId)) {
			return null;
		}
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		String instSql =  " PROC_INST_ID_=?";
		String sql1 = StringUtil.build("DELETE from ibps_bpm_approval where ", instSql);
		String sql2 = StringUtil.build("DELETE from ibps_bpm_approval_his where ", instSql);
		sqls.put(sql1, params(instId));
		sqls.put(sql2, params(instId));

		String execIdSql = StringUtil.build("select id_ from ibps_bpm_exec where ", instSql);
		
		// All three subqueries read the instance's ibps_bpm_exec ids, so this entry is placed
		// before sql4 removes those rows. Each of the three placeholders takes instId, hence the
		// three-value row.
		String sql3 = StringUtil.build("DELETE from ibps_bpm_exec_seq where SRC_EXEC_ID_ in (", execIdSql,") or SRC_PROC_EXEC_ID_ in (", execIdSql, ") or TARGET_EXEC_ID_ in (", execIdSql, ")");
		String sql4 = StringUtil.build("DELETE from ibps_bpm_exec where ", instSql);
		sqls.put(sql3, params(instId, instId, instId));
		sqls.put(sql4, params(instId));
		
		String sql5 = StringUtil.build("DELETE from ibps_bpm_oper_log where ", instSql);
		// The subquery finds the notify ids through ibps_bpm_oper_notify, so sql7, which deletes
		// those rows, has to be inserted after this one.
		String sql6 = "DELETE from ibps_bpm_oper_notify_recer where NOTIFY_ID_ in (select ID_ from ibps_bpm_oper_notify ibon where ibon.PROC_INST_ID_ =?)";
		//顺序不能乱  一定要保存在这里
		String sql7 = StringUtil.build("DELETE from ibps_bpm_oper_notify where ", instSql);
		sqls.put(sql5, params(instId));
		sqls.put(sql6, params(instId));
		sqls.put(sql7, params(instId));
		
		// This table keys the instance by INST_ID_ rather than by PROC_INST_ID_.
		String sql8 = "DELETE from ibps_bpm_task_sign where INST_ID_=?";
		sqls.put(sql8, params(instId));
		
		String sql9 = StringUtil.build("DELETE from ibps_bpm_task_supervise_rec where ", instSql);
		String sql10 = StringUtil.build("DELETE from ibps_bpm_task_reminder_rec where ", instSql);
		sqls.put(sql9, params(instId));
		sqls.put(sql10, params(instId));
		
		String sql11 = StringUtil.build("DELETE from ibps_bpm_task_pendding where ", instSql);
		sqls.put(sql11, params(instId));
		
		// Same pattern as sql6: the assign rows are found through ibps_bpm_task_change, so sql13
		// follows.
		String sql12 = "DELETE from ibps_bpm_task_change_assign where TASK_CHANGE_ID_ in (select ID_ from ibps_bpm_task_change ibtc where ibtc.PROC_INST_ID_ =?)";
		String sql13 = StringUtil.build("DELETE from ibps_bpm_task_change where ", instSql);
		sqls.put(sql12, params(instId));
		sqls.put(sql13, params(instId));
		
		String sql14 = StringUtil.build("DELETE from ibps_bpm_task_assign where ", instSql);
		sqls.put(sql14, params(instId));
		
		String sql15 = StringUtil.build("DELETE from ibps_bpm_tasks where ", instSql);
		sqls.put(sql15, params(instId));
		
		String sql16 = StringUtil.build("DELETE from ibps_bpm_bus_rel where ", instSql);
		sqls.put(sql16, params(instId));
		
		
		//顺序不能乱  一定要保存在这里
		String sql17 = "DELETE from ibps_bpm_inst where ID_=?";
		String sql18 = "DELETE from ibps_bpm_inst_his where ID_=?";
		sqls.put(sql17, params(instId));
		sqls.put(sql18, params(instId));
		
		// The engine tables also filter on PROC_INST_ID_, but they are bound to bpmnInstId, not to
		// the platform instId used above.
		String bpmnInstSql = "PROC_INST_ID_=?";
		String sql201 = StringUtil.build("DELETE from act_ru_variable where ", bpmnInstSql);
		String sql202 = StringUtil.build("DELETE from act_ru_task where ", bpmnInstSql);
		String sql203 = StringUtil.build("DELETE from act_ru_identitylink where ", bpmnInstSql);
		String sql204 = StringUtil.build("DELETE from act_ru_execution where ", bpmnInstSql);
		String sql205 = StringUtil.build("DELETE from act_hi_actinst where ", bpmnInstSql);
		String sql206 = StringUtil.build("DELETE from act_hi_identitylink where ", bpmnInstSql);
		String sql207 = StringUtil.build("DELETE from act_hi_procinst where ", bpmnInstSql);
		String sql208 = StringUtil.build("DELETE from act_hi_taskinst where ", bpmnInstSql);
		String sql209 = StringUtil.build("DELETE from act_hi_varinst where ", bpmnInstSql);
		String sql210 = StringUtil.build("DELETE from act_hi_attachment where ", bpmnInstSql);
		sqls.put(sql201, params(bpmnInstId));
		sqls.put(sql202, params(bpmnInstId));
		sqls.put(sql203, params(bpmnInstId));
		sqls.put(sql204, params(bpmnInstId));
		sqls.put(sql205, params(bpmnInstId));
		sqls.put(sql206, params(bpmnInstId));
		sqls.put(sql207, params(bpmnInstId));
		sqls.put(sql208, params(bpmnInstId));
		sqls.put(sql209, params(bpmnInstId));
		sqls.put(sql210, params(bpmnInstId));
		return sqls;
	}

	/**
	 * Unconditional variant covering the same tables in the same order. Every key shares the
	 * single empty args list, so no statement takes parameters. Appending a row to that list, for
	 * example through mergeSql, would show up under every statement at once.
	 */
	private Map<String, List<Object[]>> genClearDataSql() {
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		List<Object[]> args = new ArrayList<>();
		String sql1 = "DELETE from ibps_bpm_approval";
		String sql2 = "DELETE from ibps_bpm_approval_his";
		sqls.put(sql1, args);
		sqls.put(sql2, args);
		
		// Without subqueries, these two deletes no longer depend on each other, but they keep the
		// per-instance order.
		String sql3 = "DELETE from ibps_bpm_exec_seq";
		String sql4 = "DELETE from ibps_bpm_exec";
		sqls.put(sql3, args);
		sqls.put(sql4, args);
		
		String sql5 = "DELETE from ibps_bpm_oper_log";
		String sql6 = "DELETE from ibps_bpm_oper_notify_recer";
		//顺序不能乱  一定要保存在这里
		String sql7 = "DELETE from ibps_bpm_oper_notify";
		sqls.put(sql5, args);
		sqls.put(sql6, args);
		sqls.put(sql7, args);
		
		String sql8 = "DELETE from ibps_bpm_task_sign";
		sqls.put(sql8, args);
		
		String sql9 = "DELETE from ibps_bpm_task_supervise_rec";
		String sql10 = "DELETE from ibps_bpm_task_reminder_rec";
		sqls.put(sql9, args);
		sqls.put(sql10, args);
		
		String sql11 = "DELETE from ibps_bpm_task_pendding";
		sqls.put(sql11, args);
		
		String sql12 = "DELETE from ibps_bpm_task_change_assign";
		String sql13 = "DELETE from ibps_bpm_task_change";
		sqls.put(sql12, args);
		sqls.put(sql13, args);
		
		String sql14 = "DELETE from ibps_bpm_task_assign";
		sqls.put(sql14, args);
		
		String sql15 = "DELETE from ibps_bpm_tasks";
		sqls.put(sql15, args);
		
		String sql16 = "DELETE from ibps_bpm_bus_rel";
		sqls.put(sql16, args);
		
		
		//顺序不能乱  一定要保存在这里
		String sql17 = "DELETE from ibps_bpm_inst";
		String sql18 = "DELETE from ibps_bpm_inst_his";
		sqls.put(sql17, args);
		sqls.put(sql18, args);
		
		String sql201 = "DELETE from act_ru_variable";
		String sql202 = "DELETE from act_ru_task";
		String sql203 = "DELETE from act_ru_identitylink";
		String sql204 = "DELETE from act_ru_execution";
		String sql205 = "DELETE from act_hi_actinst";
		String sql206 = "DELETE from act_hi_identitylink";
		String sql207 = "DELETE from act_hi_procinst";
		String sql208 = "DELETE from act_hi_taskinst";
		String sql209 = "DELETE from act_hi_varinst";
		String sql210 = "DELETE from act_hi_attachment";
		sqls.put(sql201, args);
		sqls.put(sql202, args);
		sqls.put(sql203, args);
		sqls.put(sql204, args);
		sqls.put(sql205, args);
		sqls.put(sql206, args);
		sqls.put(sql207, args);
		sqls.put(sql208, args);
		sqls.put(sql209, args);
		sqls.put(sql210, args);
		return sqls;
	}
}
