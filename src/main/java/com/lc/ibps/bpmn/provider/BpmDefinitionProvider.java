/*
 * Exposes process-definition operations (query, read, save, copy, delete, deploy, suspend,
 * recover, import, export, favorites) as API endpoints by delegating to a repository, a domain
 * object and a service. Most methods follow one pattern: create an APIResult, call the
 * collaborator, set a localized message keyed by the method name, and turn any exception into an
 * error result with the ERROR_BPMN code instead of letting it reach the caller. Several methods
 * first call init(), which fetches the repository from the application context if lazy injection
 * has not set it. The export and import endpoints stage files in temporary directories and delete
 * them in a finally block, whether or not the work succeeded. bpmnXml writes raw XML straight to
 * the HTTP response rather than returning an APIResult.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.utils.PageUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.bpmn.api.IBpmDefinitionMgrService;
import com.lc.ibps.bpmn.api.IBpmDefinitionService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.model.BpmDefCopyVo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程定义
 *
 */
@Api(tags = "流程定义", value = "流程定义数据")
@Service
public class BpmDefinitionProvider extends GenericProvider implements IBpmDefinitionService,IBpmDefinitionMgrService {

	/**
	 * Repository for definition rows, injected lazily; init() fills it when injection has left it
	 * null, so methods that call init() never see it null.
	 */
	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;

	/**
	 * Looks the repository up through AppUtil only when the field is still null, so repeated calls
	 * cost one null check. Callers must invoke this before touching bpmDefineRepository.
	 */
	private void init(){
		if(null==bpmDefineRepository){
			bpmDefineRepository=AppUtil.getBean(BpmDefineRepository.class);
		}
	}

	/**
	 * Service behind test-data cleanup and the single and batch suspend and recover operations.
	 */
	@Resource
	@Lazy
	private BpmDefineService bpmDefineService;

	/**
	 * Form service, used only by query to turn a form key into its bound BO id.
	 */
	@Autowired
	@Lazy
	private IFormDefService formDefService;

	/**
	 * BO definition service, used by query to load the BO code and version for filtering.
	 */
	@Autowired
	@Lazy
	private IBoDefService boDefService;

	/**
	 * Reads a definition's parsed model by defId; queryByFormKey uses it to reach each
	 * definition's global form.
	 */
	@Resource
	@Lazy
	private IBpmDefineReader bpmDefineReader;

	/**
	 * Domain object that carries out save, copy, deploy, delete, categorization, import and
	 * favorites for this provider.
	 */
	@Resource
	@Lazy
	private BpmDefine bpmDefine;

	/**
	 * Repository over definition XML, used here only to check print-template references.
	 */
	@Resource
	@Lazy
	private BpmDefineXmlRepository bpmDefineXmlRepository;

	/**
	 * Paged list of main-version definitions, optionally narrowed to one BO and filtered by key
	 * and by the caller's rights.
	 */
	@ApiOperation(value = "流程定义列表(分页)", notes = "根据传入参数查询，并返回流程定义列表")
	@Override
	public APIResult<APIPageList<BpmDefinePo>> query(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
			@RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			// Each optional parameter defaults to "", so an absent value skips its filter below.
			String formKey = RequestUtil.getString(request, "formKey", "");
			String boId = RequestUtil.getString(request, "boId", "");
			String filter = RequestUtil.getString(request, "filter", "");
			// A form key takes precedence: its bound BO id replaces any boId sent in the request.
			if (StringUtil.isNotEmpty(formKey)) {
				APIResult<FormBoPo> formBoResult = this.formDefService
						.getFormBoByFormKey(formKey);
				// Failures from the remote call are rethrown with the remote state and cause, so
				// the outer catch records them as an error result.
				if (!formBoResult.isSuccess()) {
					throw new NotRequiredI18nException(formBoResult.getState(),
							formBoResult.getCause());
				}
				FormBoPo formBo = formBoResult.getData();
				boId = formBo.getBoId();
			}
			// A BO is matched on both code and version, so definitions bound to another version of
			// the same BO are excluded.
			if (StringUtil.isNotEmpty(boId)) {
				APIResult<BoDefPo> boDefResult = this.boDefService.get(boId);
				if (!boDefResult.isSuccess()) {
					throw new NotRequiredI18nException(boDefResult.getState(),
							boDefResult.getCause());
				}
				BoDefPo boDefPo = boDefResult.getData();
				//BO_CODE
				queryFilter.addFilterWithRealValue("BO_CODE_", boDefPo.getCode(), boDefPo.getCode(), QueryOP.EQUAL);
				//BO_VERSION
				queryFilter.addFilterWithRealValue("BO_VERSION_", boDefPo.getVersion(), boDefPo.getVersion(), QueryOP.EQUAL);
			}
			// filter is a set of definition keys to exclude, applied with NOTIN.
			if (StringUtil.isNotEmpty(filter)) {
				queryFilter.addFilterWithRealValue("DEF_KEY_", filter, filter, QueryOP.NOTIN);
			}


			// Only rows flagged is_main_ = Y are returned, which keeps older versions of the same
			// definition out of the list.
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);

			// When the request gives no sort, results are ordered by update time, newest first.
			List<FieldSort> fieldSorts = queryFilter.getFieldSortList();
			if (BeanUtils.isEmpty(fieldSorts)) {
				fieldSorts = new ArrayList<FieldSort>();
				fieldSorts.add(new DefaultFieldSort("update_time_", Direction.fromString("desc")));
				queryFilter.setFieldSortList(fieldSorts);
			}
			User curUser = ContextUtil.getCurrentUser();
			// Super rights apply only when the user is a super user and the request does not set
			// isSuper to false. For example, a super user sending isSuper=false is treated as an
			// ordinary user, and a non-super user sending isSuper=true stays ordinary.
			Boolean isSuper = curUser.isSuper() && RequestUtil.getBoolean(request, "isSuper", true);
			init();
			// The repository applies the user id and the isSuper flag to restrict which
			// definitions come back.
			List<BpmDefinePo> bpmDefineList = bpmDefineRepository.query(queryFilter, curUser.getUserId(), isSuper);
			APIPageList<BpmDefinePo> apiPageList = this.getAPIPageList(bpmDefineList);
			result.setData(apiPageList);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.query"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Loads one definition by its id. A missing id gives whatever the repository returns as data,
	 * not an error.
	 */
	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<BpmDefinePo> get(
			@ApiParam(name = "defId", value = "查询id", required = true)
			@RequestParam(name = "defId", required = true) String defId) {
		APIResult<BpmDefinePo> result = new APIResult<BpmDefinePo>();
		try {
			init();
			BpmDefinePo bpmDefine = bpmDefineRepository.get(defId);
			result.setData(bpmDefine);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Loads a definition by its key through the repository.
	 */
	@ApiOperation(value = "根据流程定义key查询", notes = "根据流程定义key查询")
	@Override
	public APIResult<BpmDefinePo> getByDefKey(
			@ApiParam(name = "defKey", value = "流程定义key", required = true)
			@RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<BpmDefinePo> result = new APIResult<BpmDefinePo>();
		try {
			init();
			BpmDefinePo bpmDefine = bpmDefineRepository.getByDefKey(defKey);
			result.setData(bpmDefine);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Saves the posted definition through the domain object. On success the result carries only a
	 * localized message.
	 */
	@ApiOperation(value = "保存【流程定义】信息", notes = "保存【流程定义】信息", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> save(
			@ApiParam(name = "bpmDefinePo", value = "保存的数据", required = true)
			@RequestBody(required = true) BpmDefinePo bpmDefinePo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			init();
			bpmDefine.save(bpmDefinePo);

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Copies an existing definition under a new key and name, owned by the current user.
	 */
	@ApiOperation(value = "复制【流程定义】信息", notes = "复制一条数据，用新的key保存", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> copy(
			@ApiParam(name = "bpmDefCopyVo", value = "流程定义复制对象", required = true)
			@RequestBody(required = true) BpmDefCopyVo bpmDefCopyVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			init();
			// The last two arguments are passed as null.
			bpmDefine.copy(bpmDefCopyVo.getOldDefId(), bpmDefCopyVo.getNewDefKey(), bpmDefCopyVo.getNewDefName(), ContextUtil.getCurrentUserId(), null, null);

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.copy"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Asks the repository whether defKey is already used. defId is optional and is passed through
	 * unchanged.
	 */
	@ApiOperation(value = "检查流程定义是否存在", notes = "检查流程定义是否存在")
	@Override
	public APIResult<Boolean> isDefKeyExists(
			@ApiParam(name = "defId", value = "defId", required = false)
			@RequestParam(name = "defId", required = false) String defId, @ApiParam(name = "defKey", value = "defKey", required = true)
	@RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			boolean defKeyExists = bpmDefineRepository.isDefKeyExists(defId, defKey);
			result.setData(defKeyExists);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Deletes several definitions at once, after a permission check against the current user.
	 */
	@ApiOperation(value = "删除", notes = "批量删除【流程定义】记录", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> remove(
			@ApiParam(name = "defIds", value = "defIds", required = true)
			@RequestParam(name = "defIds", required = true) String[] defIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			QueryFilter queryFilter = getQueryFilter();
			User curUser = ContextUtil.getCurrentUser();
			init();
			// The check runs before removal, so if it throws, the catch records the error and
			// removeByDefIds is never reached.
			bpmDefineRepository.cannotDelete(queryFilter, curUser.getUserId(), curUser.isSuper(), defIds);
			bpmDefine.removeByDefIds(defIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Clears test data for one definition through the service.
	 */
	@ApiOperation(value = "清除测试状态流程的测试数据", notes = "清除测试状态流程的测试数据", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> cleanData(
			@ApiParam(name = "defId", value = "defId", required = true)
			@RequestParam(name = "defId", required = true) String defId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmDefineService.cleanData(defId);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.cleanData"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Assigns every given definition to the category typeId in one call.
	 */
	@ApiOperation(value = "设置分类", notes = "设置分类", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> setCategory(
			@ApiParam(name = "typeId", value = "类型id", required = true)
			@RequestParam(name = "typeId", required = true) String typeId,
			@ApiParam(name = "defIds", value = "defIds", required = true)
			@RequestParam(name = "defIds", required = true)String[] defIds) {
		APIResult<Void> result = new APIResult<Void>();
		// Arrays.asList wraps the array as a fixed-size list, so the domain object cannot add
		// items to it or remove items from it.
		List<String> list=Arrays.asList(defIds);
		try {
			init();
			bpmDefine.updateDefineTypeAll(typeId, list);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.setCategory"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Streams a definition's XML into the response as text/xml UTF-8 instead of returning a result
	 * object.
	 */
	@ApiOperation(value = "返回流程设计生成的", notes = "返回流程设计生成的")
	@Override
	public void bpmnXml(
			@ApiParam(name = "defId", value = "defId", required = true)
			@RequestParam(name = "defId", required = true) String defId,
			@ApiParam(name = "type", value = "type类型", required = true)
			@RequestParam(name = "type", required = true) String type) {
		getResponse().setContentType("text/xml;charset=utf-8");
		PrintWriter writer;
		try {
			writer = getResponse().getWriter();
			init();
			// The lookup is made with a true flag through getByDefId.
			BpmDefinePo po=bpmDefineRepository.getByDefId(defId,true);
			String xml = "";
			// type "bpmn", compared without regard to case, selects the BPMN XML. Any other value,
			// such as "def", selects the definition XML.
			if (type.equalsIgnoreCase("bpmn")) {
				xml = po.getBpmnXml();
			} else {
				xml = po.getDefXml();
			}
			writer.print(xml);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Deploys one definition, reading it under the repository's for-update mode.
	 */
	@ApiOperation(value = "发布流程定义", notes = "发布流程定义", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> deploy(
			@ApiParam(name = "defId", value = "defId", required = true)
			@RequestParam(name = "defId", required = true) String defId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			init();
			// setForUpdate and removeForUpdate surround the single get, so that mode covers only
			// this read and is not left on for later repository calls.
			bpmDefineRepository.setForUpdate();
			BpmDefinePo bpmDefinition = bpmDefineRepository.get(defId);
			bpmDefineRepository.removeForUpdate();
			bpmDefine.deploy(bpmDefinition);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.deploy"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Exports the chosen definitions to a temporary folder, zips it, streams the zip and then
	 * removes both.
	 */
	@ApiOperation(value = "导出流程定义对象", notes = "导出格式为*.zip的流程定义对象，zip文件包含多个xml文件，每一个xml文件都是一个流程定义对象")
	@Override
	public APIResult<Void> export(
			@ApiParam(name = "ids", value = "ids", required = true)
			@RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		String realFilePath = null;
		String zipFilePath = null;
		try {
			init();
			List<String> idList = Arrays.asList(ids);
			// For example, with uuid u1 the folder is <temp root>/bpmDef_u1 and the archive is
			// expected at <temp root>/bpmDef_u1.zip in the same root.
			String rootRealPath = AppFileUtil.getRealPath(StringUtil.build("/", AppFileUtil.TEMP_PATH));
			String uuid = UniqueIdUtil.getId();
			String fileName = StringUtil.build("bpmDef_", uuid);
			realFilePath = StringUtil.build(rootRealPath, File.separator, fileName);
			bpmDefineRepository.export(idList, realFilePath);
			ZipUtil.zip(realFilePath, true);
			String zipFileName = StringUtil.build(fileName, ".zip");
			zipFilePath = StringUtil.build(rootRealPath, File.separator, zipFileName);
			// The zip is written to the response here. On success the result carries no message.
			com.lc.ibps.base.web.util.RequestUtil.downLoadFile(getRequest(), getResponse(), zipFilePath, zipFileName);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			// Cleanup runs on success and on failure. zipFilePath stays null if the failure came
			// before the archive path was set, and then only the folder is removed.
			if (realFilePath != null) {
				File dir = new File(realFilePath);
				if (dir.exists()) {
					FileUtil.deleteDir(dir);
				}
				if (zipFilePath != null) {
					File zip = new File(zipFilePath);
					if (zip.exists()) {
						FileUtil.deleteFile(zipFilePath);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Imports definitions from an uploaded zip by unpacking it to a temporary folder and passing
	 * that folder to the domain object as the current user.
	 */
	@ApiOperation(value = "导入流程定义", notes = "导入流程定义", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> importBpm(
			@ApiParam(name = "multipartFile", value = "multipartFile文件", required = true)
			@RequestParam(name = "multipartFile", required = true) MultipartFile multipartFile) {
		APIResult<Void> result = new APIResult<Void>();
		String unZipFilePath = null;
		try {
			unZipFilePath = AppFileUtil.unZipFile(multipartFile);
			bpmDefine.importBpm(unZipFilePath, ContextUtil.getCurrentUserId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.importBpm"));
		} catch (Exception e) {
			// The deep variant is used for import errors, unlike the other endpoints.
			setDeepExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			// Cleanup failures are swallowed, including the one that occurs when unpacking failed
			// and the path is still null, so the result from the catch above is what gets
			// returned.
			try {
				File unZipDir = new File(unZipFilePath);
				if (unZipDir.exists()) {
					FileUtil.deleteDir(unZipDir);
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Same as the other importBpm, plus isClear, which defaults to false and is passed to the
	 * domain import.
	 */
	@ApiOperation(value = "导入流程定义", notes = "导入流程定义", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> importBpm(
			@ApiParam(name = "multipartFile", value = "multipartFile文件", required = true)
			@RequestParam(name = "multipartFile", required = true) MultipartFile multipartFile,
			@ApiParam(name = "isClear", value = "isClear", required = false)
			@RequestParam(name = "isClear", required = false, defaultValue = "false") Boolean isClear) {
		APIResult<Void> result = new APIResult<Void>();
		String unZipFilePath = null;
		try {
			unZipFilePath = AppFileUtil.unZipFile(multipartFile);
			bpmDefine.importBpm(unZipFilePath, ContextUtil.getCurrentUserId(), isClear);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.importBpm"));
		} catch (Exception e) {
			setDeepExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			// As above, a cleanup failure never replaces the import result.
			try {
				File unZipDir = new File(unZipFilePath);
				if (unZipDir.exists()) {
					FileUtil.deleteDir(unZipDir);
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Suspends one definition. cascade is passed to the service, with null as the third argument.
	 */
	@ApiOperation(value = "挂起流程定义", notes = "挂起流程定义", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> suspend(
			@ApiParam(name = "defId", value = "defId", required = true)
			@RequestParam(name = "defId", required = true) String defId,
			@ApiParam(name = "cascade", value = "cascade", required = true)
			@RequestParam(name = "cascade", required = true) Boolean cascade) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmDefineService.suspendProcDefById(defId, cascade, null);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Resumes a suspended definition with the same arguments that suspend uses.
	 */
	@ApiOperation(value = "恢复流程定义", notes = "恢复流程定义", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> recover(
			@ApiParam(name = "defId", value = "defId", required = true)
			@RequestParam(name = "defId", required = true) String defId,
			@ApiParam(name = "cascade", value = "cascade", required = true)
			@RequestParam(name = "cascade", required = true) Boolean cascade) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmDefineService.recoverProcDefById(defId, cascade, null);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * defIds is a single string handed unchanged to the service, unlike the array form used by
	 * remove.
	 */
	@ApiOperation(value = "批量挂起流程定义", notes = "批量挂起流程定义", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> batchSuspend(
			@ApiParam(name = "defIds", value = "defIds", required = true)
			@RequestParam(name = "defIds", required = true) String defIds,
			@ApiParam(name = "cascade", value = "cascade", required = true)
			@RequestParam(name = "cascade", required = true) Boolean cascade) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmDefineService.batchSuspendProcDefById(defIds, cascade, null);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.batchSuspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Batch counterpart of recover, taking defIds as one string.
	 */
	@ApiOperation(value = "批量恢复流程定义", notes = "批量恢复流程定义", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> batchRecover(
			@ApiParam(name = "defIds", value = "defIds", required = true)
			@RequestParam(name = "defIds", required = true) String defIds,
			@ApiParam(name = "cascade", value = "cascade", required = true)
			@RequestParam(name = "cascade", required = true) Boolean cascade) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmDefineService.batchRecoverProcDefById(defIds, cascade, null);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.batchRecover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Adds the given definitions to the current user's favorites.
	 */
	@ApiOperation(value = "流程收藏", notes = "流程收藏", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> saveFavorites(@ApiParam(name = "defIds", value = "defIds", required = true)
		@RequestParam(name = "defIds", required = true) String[] defIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmDefine.saveFavorites(ContextUtil.getCurrentUserId(), defIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.saveFavorites"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Removes the given definitions from the current user's favorites.
	 */
	@ApiOperation(value = "取消流程收藏", notes = "取消流程收藏", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> removeFavorites(@ApiParam(name = "defIds", value = "defIds", required = true)
		@RequestParam(name = "defIds", required = true) String[] defIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {

			bpmDefine.removeFavorites(ContextUtil.getCurrentUserId(), defIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.removeFavorites"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Reorders the current user's favorites. sort defaults to "up" when it is omitted.
	 */
	@ApiOperation(value = "流程收藏排序", notes = "流程收藏排序", extensions = {@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") })})
	@Signature
	@Override
	public APIResult<Void> sortFavorites(
			@ApiParam(name = "sort", value = "sort", required = false)
			@RequestParam(name = "sort", required = false, defaultValue = "up") String sort,
			@ApiParam(name = "defIds", value = "defIds", required = true)
			@RequestParam(name = "defIds", required = true) String[] defIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmDefine.sortFavorites(ContextUtil.getCurrentUserId(), sort, defIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.sortFavorites"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Reports whether a definition exists. defId is checked first, and defKey is used only when
	 * defId is empty.
	 */
	@ApiOperation(value = "检查流程定义是否存在", notes = "检查流程定义是否存在")
	@Override
	public APIResult<Boolean> checkExist(
			@ApiParam(name = "defId", value = "defId", required = false)
			@RequestParam(name = "defId", required = false) String defId,
			@ApiParam(name = "defKey", value = "defKey", required = false)
			@RequestParam(name = "defKey", required = false) String defKey) {
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			BpmDefinePo po = null;
			if (StringUtil.isNotEmpty(defId)) {
				po = bpmDefineRepository.getByDefId(defId);
			} else if (StringUtil.isNotEmpty(defKey)) {
				po = bpmDefineRepository.getByDefKey(defKey);
			}
			// When both parameters are empty, po stays null and the result is false. A message is
			// set only in the not-found case.
			if (BeanUtils.isNotEmpty(po)) {
				result.setData(true);
			} else {
				result.setData(false);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmDefinitionProvider.checkExist"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Lists definitions whose global form uses the given form key, filtering in memory and paging
	 * afterwards.
	 */
	@ApiOperation(value = "根据表单key查询流程定义", notes = "根据表单key查询流程定义")
	@Override
	public APIResult<APIPageList<BpmDefinePo>> queryByFormKey(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)
			@RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			// The page stays null, so the repository query returns every matching row, and paging
			// is applied later to the filtered list.
			DefaultPage page = null;
			String formKey = RequestUtil.getString(request, "formKey");
			// A missing form key fails at once with a dedicated state code, which the catch turns
			// into an error result.
			if (StringUtil.isEmpty(formKey)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY.getCode(), StateEnum.ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY.getText());
			}
			QueryFilter queryFilter = getQueryFilter(request.getParameters(), request.getSorts(), page);
			List<BpmDefinePo> bpmDefinePoList = bpmDefineRepository.query(queryFilter);
			List<BpmDefinePo> resultList = new ArrayList<BpmDefinePo>();
			IBpmProcDefine<IBpmProcExtendDefine> bpmProcDefine = null;
			IBpmProcExtendDefine bpmProcExtendDefine = null;
			IExtForm globalForm = null;
			for (BpmDefinePo bpmDefinePo : bpmDefinePoList) {
				bpmProcDefine = bpmDefineReader.getBpmProcDefine(bpmDefinePo.getDefId());
				// Definitions whose model cannot be read are skipped rather than failing the whole
				// query.
				if (BeanUtils.isEmpty(bpmProcDefine)) {
					continue;
				}
				bpmProcExtendDefine = bpmProcDefine.getBpmProcExtendDefine();
				globalForm = bpmProcExtendDefine.getGlobalForm();
				// A definition is kept only when it has a global form whose form value equals
				// formKey exactly, so matching is case-sensitive.
				if (BeanUtils.isEmpty(globalForm) || !formKey.equals(globalForm.getFormValue())) {
					continue;
				}
				resultList.add(bpmDefinePo);
			}
			APIPageList<BpmDefinePo> data = null;
			// With no request page, every match is returned. Otherwise the filtered list is paged
			// with its own size as the total, so 25 matches yield a total of 25 whatever page is
			// asked for.
			if (BeanUtils.isEmpty(request.getRequestPage())) {
				data = this.getAPIPageList(resultList);
			} else {
				data = this.getAPIPageList(PageUtil.buildList(resultList, request.getRequestPage().getPageNo(), request.getRequestPage().getLimit(), resultList.size()));
			}
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Reports whether any of the given print templates is referenced, as decided by the XML
	 * repository.
	 */
	@ApiOperation(value = "检查打印模板时是否被引用", notes = "检查打印模板时是否被引用")
	@Override
	public APIResult<Boolean> checkPrintTempalteUsed(
			@ApiParam(name = "ids", value = "ids", required = true)
			@RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			result.setData(bpmDefineXmlRepository.checkPrintTempalteUsed(ids));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
