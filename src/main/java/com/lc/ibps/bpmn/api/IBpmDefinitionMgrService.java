/*
 * Declares the write endpoints under /bpm/definition: saving, copying, removing, deploying and
 * importing definitions, suspending and recovering them, setting their category and managing
 * favorites. save and copy take a JSON body, the imports take a multipart upload, and the rest
 * take request parameters. Every method returns APIResult<Void>. IBpmDefinitionService maps its
 * read endpoints under the same base path.
 */
package com.lc.ibps.bpmn.api;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.model.BpmDefCopyVo;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@ResponseBody
@RequestMapping("/bpm/definition")
public interface IBpmDefinitionMgrService {

	@RequestMapping("/save") APIResult<Void> save(@RequestBody(required = true) BpmDefinePo bpmDefinePo);
	@RequestMapping("/copy") APIResult<Void> copy(@RequestBody(required = true) BpmDefCopyVo bpmDefCopyVo);
	/**
	 * defIds binds to a String array, so Spring accepts repeated defIds parameters or one
	 * comma-separated value.
	 */
	@RequestMapping("/remove") APIResult<Void> remove(@RequestParam(name = "defIds", required = true) String[] defIds);
	@RequestMapping("/cleanData") APIResult<Void> cleanData(@RequestParam(name = "defId", required = true) String defId);
	@RequestMapping("/setCategory") APIResult<Void> setCategory(@RequestParam(name = "typeId", required = true) String typeId, @RequestParam(name = "defIds", required = true) String[] defIds);
	@RequestMapping("/deploy") APIResult<Void> deploy(@RequestParam(name = "defId", required = true) String defId);
	/**
	 * The two Java overloads named importBpm map to different paths; only the second takes
	 * isClear.
	 */
	@RequestMapping("/importBpm") APIResult<Void> importBpm(@RequestParam(name = "multipartFile", required = true) MultipartFile multipartFile);
	/**
	 * isClear is false when the parameter is absent.
	 */
	@RequestMapping("/importBpmWithClear") APIResult<Void> importBpm(@RequestParam(name = "multipartFile", required = true) MultipartFile multipartFile, @RequestParam(name = "isClear", required = false, defaultValue = "false") Boolean isClear);
	/**
	 * Both parameters are required, so a request without cascade fails binding before the method
	 * runs.
	 */
	@RequestMapping("/suspend") APIResult<Void> suspend(@RequestParam(name = "defId", required = true) String defId, @RequestParam(name = "cascade", required = true) Boolean cascade);
	@RequestMapping("/recover") APIResult<Void> recover(@RequestParam(name = "defId", required = true) String defId, @RequestParam(name = "cascade", required = true) Boolean cascade);
	/**
	 * Unlike remove, the batch operations take defIds as one String instead of an array, so the
	 * value arrives as a single text.
	 */
	@RequestMapping("/batchSuspend") APIResult<Void> batchSuspend(@RequestParam(name = "defIds", required = true) String defIds, @RequestParam(name = "cascade", required = true) Boolean cascade);
	@RequestMapping("/batchRecover") APIResult<Void> batchRecover(@RequestParam(name = "defIds", required = true) String defIds, @RequestParam(name = "cascade", required = true) Boolean cascade);
	@RequestMapping("/saveFavorites") APIResult<Void> saveFavorites(@RequestParam(name = "defIds", required = true) String[] defIds);
	@RequestMapping("/removeFavorites") APIResult<Void> removeFavorites(@RequestParam(name = "defIds", required = true) String[] defIds);
	/**
	 * sort is "up" when the parameter is absent; defIds is still required.
	 */
	@RequestMapping("/sortFavorites") APIResult<Void> sortFavorites(@RequestParam(name = "sort", required = false, defaultValue = "up") String sort, @RequestParam(name = "defIds", required = true) String[] defIds);

}
