/*
 * Builds the process-centre dashboard counts and serves the lists behind them, such as definitions
 * a user may start, favourites, requests, drafts, withdrawn instances and received-task counts,
 * each wrapped in an APIResult. Each dashboard endpoint first creates one Infobox per tile, adds
 * it to the result list, and then fills in its count in one of three ways chosen by the
 * bpm.dashboard.multi-task property: queued on a MultiTaskExecutor, wrapped as jd-async
 * WorkerWrappers, or run at once on the calling thread. A count that fails leaves its tile showing
 * "-1", and only that tile is affected. The count helpers call this class's own count endpoints or
 * the received-task service. Those endpoints read the current user from ContextUtil, so tasks on
 * pool threads copy the requester's token and tenant in first.
 */
package com.lc.ibps.office.provider;

import com.jd.platform.async.executor.Async;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.framework.executor.CalculateThreadSizeUtil;
import com.lc.ibps.base.framework.executor.ExecutorServiceFactory;
import com.lc.ibps.base.framework.executor.ICalculateThreadSize;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.common.desktop.entity.Favorites;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.api.IBpmInitiatedService;
import com.lc.ibps.office.api.IBpmReceivedService;
import com.lc.ibps.office.jd.entity.DashboardEntity;
import com.lc.ibps.office.jd.worker.DashboardWorker;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 个人办公-流程中心相关查询接口。
 *
 */

@Api(tags = "个人办公-流程中心", value = "个人办公-流程中心")
@Service
public class BpmInitiatedProvider extends GenericProvider implements IBpmInitiatedService {

	@Resource
	@Lazy
	private BpmDefineRepository bpmDefineRepository;
	/**
	 * Instance repository behind the request, completed, draft and revoke queries for the current
	 * user.
	 */
	@Resource
	@Lazy
	private BpmInstRepository bpmInstRepository;
	/**
	 * Domain object that is used only to delete drafts by id in removeDraft.
	 */
	@Resource
	@Lazy
	private BpmInst bpmInst;
	/**
	 * Resolves a type id to its type record so that setTypeName can fill in readable category
	 * names on definitions.
	 */
	@Autowired
	@Lazy
	private ITypeService typeService;
	/**
	 * Received-task service that supplies the pending, handled and completed counts, including the
	 * pending count for each assignment type.
	 */
	@Autowired
	@Lazy
	private IBpmReceivedService bpmReceivedService;

	/**
	 * Fills eight tiles in this order: pending, handled, completed, delegated, new process, my
	 * requests, my completed and my drafts. A StopWatch phase is timed around the registration of
	 * each tile. The list order is fixed when each helper adds its tile, so it never depends on
	 * which count finishes first.
	 */
	@ApiOperation(value = "流程仪表盘", notes = "流程仪表盘")
	@Override
	@Deprecated
	public APIResult<List<Infobox>> findDashboard() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		// A fresh id keys the thread-local stopwatch, so concurrent dashboard requests do not mix
		// their timings.
		String localId = UniqueIdUtil.getId();
		String step = "stop watch find dashboard";
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>(); // jd-async 参数定义
		try {
			// An empty default selects neither "executor" nor "jd-async-tool", so every count then
			// runs in turn on this thread inside its helper call.
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			// Used only in jd-async-tool mode, as the time Async.beginWork waits for all wrappers.
			// A count still running at that point leaves its tile at "-1".
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			String name = "Dashboard";
			// Each request gets its own fixed pool of at least 8 threads. For example, a computed
			// maximum of 4 gives 8 threads and a maximum of 16 gives 16. The pool is built even
			// when the configured mode never uses it.
			executorService = ExecutorServiceFactory.createFixedExecutorService(new ICalculateThreadSize() {
				@Override
				public int calculate() {
					// 线程数至少为 8
					return Math.max(8, CalculateThreadSizeUtil.maxThreadSize());
				}
			});
			// The name prefixes every task name, giving names such as "Dashboard.pendingMatters".
			executor = new MultiTaskExecutor(name, executorService);
			List<Infobox> list = new ArrayList<Infobox>();
			// The list is attached before any tile is added, so tiles that were registered before
			// an outer failure still reach the caller.
			result.setData(list);

			// In the two parallel modes a phase covers only queuing the task or building the
			// wrapper. The real counting happens later, at start/waitForTasks or beginWork.
			StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "pending count");
			try {
				// The access token and tenant id are read here, on the request thread, and stored
				// on the tile, because a pool thread has neither of them in its own context.
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				pending(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				// A failing tile is only logged here, so the tiles that follow are still
				// registered and counted.
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "handled count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "completed count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "delegate count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				delegate(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "new process count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "my request count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "my completed count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myCompleted(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "my draft count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Queued tasks run only after start(). waitForTasks then blocks, so by the time the
			// method returns every finished task has written its count into a tile that is already
			// in the list.
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				// Runs every wrapper built by the helpers and blocks until they finish or the
				// timeout passes. With the default setting of 3000, a tile still counting at that
				// point keeps "-1".
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			// Only failures outside the per-tile try blocks reach this point, such as building the
			// pool or waiting on tasks. They turn the whole result into a BPMN error while keeping
			// any tiles already in the list.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
			// Prints the timing in the finally block, so it is logged even when the dashboard
			// fails part-way.
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	/**
	 * Mobile tile set, in this order: pending (summed over assignment types), handled, completed,
	 * my requests, new process, my drafts, withdrawn and delegated. It uses the same mode switch
	 * as findDashboard but no stopwatch.
	 */
	@ApiOperation(value = "流程仪表盘-移动端", notes = "流程仪表盘-移动端")
	@Override
	public APIResult<List<Infobox>> findDashboardMobile() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>(); // jd-async 参数定义
		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			String name = "DashboardMobile";
			executorService = ExecutorServiceFactory.createFixedExecutorService(new ICalculateThreadSize() {
				@Override
				public int calculate() {
					// 线程数至少为 8
					return Math.max(8, CalculateThreadSizeUtil.maxThreadSize());
				}
			});
			executor = new MultiTaskExecutor(name, executorService);
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				// Uses the mobile pending variant, whose single tile holds the total of the
				// per-type pending counts and not the service's plain pending count.
				pendingMobile(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				// The withdrawn tile is added only by this mobile endpoint.
				myRevoke(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				delegate(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// The completion step works as in findDashboard. Tiles whose task failed or did not
			// finish keep the "-1" placeholder.
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
		}

		return result;
	}

	/**
	 * Sets the withdrawn tile's look, adds the tile to the list, and then schedules getMyRevoke by
	 * mode. In executor mode it queues a named Callable. In jd-async-tool mode it adds a
	 * WorkerWrapper for the caller to start. Otherwise it counts at once, so a failure throws
	 * straight to the caller's per-tile catch.
	 */
	private void myRevoke(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-pencil-square-o");
		infobox.setColor("yellow-crusta");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myRevoke"));
		infobox.setUrl("myRevoke");
		infobox.setAlias("myRevoke");
		// "-1" marks "not counted yet". It stays on the tile whenever the count fails, times out
		// or is never run.
		infobox.setDataText("-1");

		// The tile joins the shared list before counting starts, and the task later writes its
		// count into this same object.
		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			// The task name is the dashboard name and the tile URL joined by a dot, for example
			// "DashboardMobile.myRevoke".
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("myRevoke starting...");
					}
					try {
						// The token captured on the request thread goes into both the tenant and
						// the user context of the pool thread, because the count endpoint reads
						// the current user from there.
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						// A blank tenant id is skipped, so the thread then keeps whatever tenant
						// handling the token alone yields.
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyRevoke(infobox);
					} catch (Exception e) {
						// Any count failure, including the NotRequiredI18nException thrown by
						// getMyRevoke, is rethrown wrapped in a TenantException.
						throw new TenantException(e);
					} finally {
						// Both contexts are cleared even when the count fails, so a reused pool
						// thread does not carry this user's token into its next task.
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			// The function takes the tile back as its argument from the DashboardEntity, so this
			// parameter hides the captured infobox but refers to the same object.
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyRevoke(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			// DashboardWorker serves as both worker and callback. The entity pairs the function
			// with the tile it must fill in.
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			// In the default mode the count runs now, on the request thread, which already holds
			// the caller's context.
			getMyRevoke(infobox);
		}
	}

	/**
	 * Draft tile. Its URL "myDrafts" and alias "myDraft" differ, and the URL is the one used in
	 * task names. It follows the same three-way scheduling as myRevoke.
	 */
	private void myDraft(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-pencil-square-o");
		infobox.setColor("yellow-crusta");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myDraft"));
		infobox.setUrl("myDrafts");
		infobox.setAlias("myDraft");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("myDrafts starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyDrafts(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyDrafts(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getMyDrafts(infobox);
		}
	}

	/**
	 * "My completed" tile with a percentage statistic attached. Its count comes from the
	 * received-task service's completedCount through getMyCompleted, and it is scheduled like the
	 * other tiles.
	 */
	private void myCompleted(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-check-square-o");
		infobox.setColor("grey-steel");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myCompleted"));
		infobox.setStatType(2);
		infobox.setStatStatus(2);
		infobox.setStatData(StringUtil.build((int) (100 * Math.random()), "%"));
		infobox.setUrl("myCompleted");
		infobox.setAlias("myCompleted");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("myCompleted starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyCompleted(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyCompleted(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			getMyCompleted(infobox);
		}
	}

	/**
	 * "My requests" tile. Its count comes from this class's myRequestCount endpoint, which counts
	 * instances that the current user started.
	 */
	private void myRequest(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-hand-o-up");
		infobox.setColor("blue-madison");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myRequest"));
		infobox.setUrl("myRequest");
		infobox.setAlias("myRequest");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("myRequest starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyRequest(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getMyRequest(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getMyRequest(infobox);
		}
	}

	/**
	 * New-process tile, counting the definitions the current user may start. Unlike most helpers
	 * it also writes the current token onto the tile itself.
	 */
	private void newProcess(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-file-o");
		infobox.setColor("green-meadow");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.newProcess"));
		infobox.setUrl("newProcess");
		infobox.setAlias("newProcess");
		infobox.setDataText("-1");
		// This overwrites the token that the caller already passed to the constructor with the
		// value read again from ContextUtil on the request thread.
		infobox.setAccessToken(ContextUtil.getCurrentAccessToken());

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("newProcess starting...");
					}
					try {
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						TenantContext.setTenantToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getNewProcess(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getNewProcess(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getNewProcess(infobox);
		}
	}

	/**
	 * Delegated-matters tile. Its URL "delegateMatters" and alias "taskChange" differ. Its count
	 * is the sum of the shift and assignee pending counts, computed in getDelegateMatters.
	 */
	private void delegate(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-share");
		infobox.setColor("red-pink");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.delegate"));
		infobox.setUrl("delegateMatters");
		infobox.setAlias("taskChange");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("delegateMatters starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getDelegateMatters(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getDelegateMatters(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getDelegateMatters(infobox);
		}
	}

	/**
	 * Completed-matters tile, counted through the received-task service's handledEndCount with an
	 * end=true parameter.
	 */
	private void completed(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-check");
		infobox.setColor("green");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.completed"));
		infobox.setUrl("completedMatters");
		infobox.setAlias("completed");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("completedMatters starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getCompletedMatters(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getCompletedMatters(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getCompletedMatters(infobox);
		}
	}

	/**
	 * Handled-tasks tile with a percentage statistic, counted through handledTaskCount with
	 * end=true.
	 */
	private void handled(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-flag");
		infobox.setColor("red");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.handled"));
		infobox.setStatType(1);
		infobox.setStatStatus(1);
		infobox.setStatData(StringUtil.build((int) (100 * Math.random()), "%"));
		infobox.setUrl("handledTasks");
		infobox.setAlias("handled");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("handledTasks starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getHandledTasks(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getHandledTasks(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getHandledTasks(infobox);
		}
	}

	/**
	 * Desktop pending tile, counted by the received-task service's pendingCount using an empty
	 * request.
	 */
	private void pending(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-comments");
		infobox.setColor("blue");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.pending"));
		infobox.setUrl("pendingMatters");
		infobox.setAlias("pending");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("pendingMatters starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getPendingMatters(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getPendingMatters(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getPendingMatters(infobox);
		}
	}

	/**
	 * Pending tile for mobile. Its look and URL match pending, but its count comes from
	 * getPendingMattersMobile, which sums the per-type pending counts.
	 */
	private void pendingMobile(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-comments");
		infobox.setColor("blue");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.pending"));
		infobox.setUrl("pendingMatters");
		infobox.setAlias("pending");
		infobox.setDataText("-1");

		list.add(infobox);

		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("pendingMatters starting...");
					}
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						// Inside the task, all six per-type lookups run one after another on this
						// single pool thread, under the context installed just above.
						getPendingMattersMobile(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						TenantContext.setTenantToken(infobox.getAccessToken());
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getPendingMattersMobile(infobox);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getPendingMattersMobile(infobox);
		}
	}

	/**
	 * Registers one per-type pending tile for findDashboardPending. The caller has already set the
	 * tile's icon, colour, text and URL, so this method only stamps the token, adds the tile, and
	 * schedules getPendingCount for the given type.
	 */
	private void pendingCount(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox, String type) {
		// This replaces the token passed to the constructor with the one currently in ContextUtil
		// on the request thread.
		infobox.setAccessToken(ContextUtil.getCurrentAccessToken());
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			// Several tiles share the URL "pendingItems", so the type goes into the name to tell
			// them apart, for example "Dashboard-pending.org.pendingItems".
			executor.addTask(StringUtil.build(name, ".", type, ".", infobox.getUrl()), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (logger.isDebugEnabled()) {
						logger.debug("pending by user type starting...");
					}
					try {
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						TenantContext.setTenantToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getPendingCount(infobox, type);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						ContextUtil.cleanAll();
						TenantContext.clear();
					}
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				@Override
				public Void apply(Infobox infobox) {
					try {
						ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
						TenantContext.setTenantToken(infobox.getAccessToken());
						if (StringUtil.isNotBlank(infobox.getTenantId())) {
							TenantContext.setTenantId(infobox.getTenantId());
						}
						getPendingCount(infobox, type);
					} catch (Exception e) {
						throw new TenantException(e);
					} finally {
						TenantContext.clear();
						ContextUtil.cleanAll();
					}
					return null;
				}
			};
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>().worker(worker).callback(worker).param(entity).build();;
			workerWrappers.add(workerWrapper);
		} else {
			getPendingCount(infobox, type);
		}
	}

	/**
	 * Counts withdrawn instances by calling this class's own myRevokeCount endpoint in-process
	 * with an empty request. On success the count replaces "-1". On failure or empty data the
	 * cause is stored on the tile as its message and an exception is thrown, which the caller logs
	 * or the task wraps.
	 */
	private void getMyRevoke(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		// This call goes straight to the method and not through HTTP, so it runs under whatever
		// context the current thread holds.
		APIResult<Integer> revokeResult = myRevokeCount(reqeust);
		if (revokeResult.isSuccess() && BeanUtils.isNotEmpty(revokeResult.getData())) {
			count = revokeResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(revokeResult.getCause());
			// The tile keeps "-1" but also gets the cause as its message, so the client can show
			// why the count is missing.
			throw new NotRequiredI18nException(revokeResult.getState(), revokeResult.getCause());
		}
	}

	/**
	 * Draft count taken from myDraftCount, with the same success test, tile update and failure
	 * handling as getMyRevoke.
	 */
	private void getMyDrafts(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		APIResult<Integer> draftResult = myDraftCount(reqeust);
		if (draftResult.isSuccess() && BeanUtils.isNotEmpty(draftResult.getData())) {
			count = draftResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(draftResult.getCause());
			throw new NotRequiredI18nException(draftResult.getState(), draftResult.getCause());
		}
	}

	/**
	 * Completed count taken from the received-task service and not from a local endpoint. Failure
	 * is handled as in the other getters.
	 */
	private void getMyCompleted(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		APIResult<Integer> completedResult = bpmReceivedService.completedCount(reqeust);
		if (completedResult.isSuccess() && BeanUtils.isNotEmpty(completedResult.getData())) {
			count = completedResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(completedResult.getCause());
			throw new NotRequiredI18nException(completedResult.getState(), completedResult.getCause());
		}
	}

	/**
	 * Request count taken from myRequestCount. A success with an empty count is treated as
	 * failure, just like an error result.
	 */
	private void getMyRequest(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		APIResult<Integer> requestResult = myRequestCount(reqeust);
		if (requestResult.isSuccess() && BeanUtils.isNotEmpty(requestResult.getData())) {
			count = requestResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(requestResult.getCause());
			throw new NotRequiredI18nException(requestResult.getState(), requestResult.getCause());
		}
	}

	/**
	 * Counts the definitions the user may start through processNewCount, so the tile shares the
	 * filters of the processNew list.
	 */
	private void getNewProcess(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		APIResult<Integer> processNewResult = processNewCount(reqeust);
		if (processNewResult.isSuccess() && BeanUtils.isNotEmpty(processNewResult.getData())) {
			count = processNewResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(processNewResult.getCause());
			throw new NotRequiredI18nException(processNewResult.getState(), processNewResult.getCause());
		}
	}

	/**
	 * Delegated total, equal to the shift pending count plus the assignee pending count. For
	 * example, shift 3 and assignee 2 show "5". If either lookup fails, the tile keeps "-1" and
	 * the failing lookup's cause is thrown, and the assignee lookup is skipped entirely when shift
	 * fails.
	 */
	private void getDelegateMatters(Infobox infobox) {
		int count = -1;
		// 转办待办数与代理待办数之和
		APIResult<Integer> changeResult = getPendingCountByType("shift");
		if (changeResult.isSuccess() && BeanUtils.isNotEmpty(changeResult.getData())) {
			count = changeResult.getData();
			// This lookup runs only after the shift count has succeeded, so the two counts are
			// fetched one after the other.
			APIResult<Integer> assigneeResult = getPendingCountByType("assignee");
			if (assigneeResult.isSuccess() && BeanUtils.isNotEmpty(assigneeResult.getData())) {
				// A shift count that itself comes back as -1 is treated as zero. For example,
				// shift -1 and assignee 4 give "4", not "3".
				if(-1 == count) {
					count = 0;
				}
				count = count + assigneeResult.getData();
				infobox.setDataText(StringUtil.build(count));
			} else {
				infobox.setMessage(assigneeResult.getCause());
				throw new NotRequiredI18nException(assigneeResult.getState(), assigneeResult.getCause());
			}
		} else {
			infobox.setMessage(changeResult.getCause());
			throw new NotRequiredI18nException(changeResult.getState(), changeResult.getCause());
		}
	}

	/**
	 * Sends end=true as a string parameter to handledEndCount. The service decides what the flag
	 * filters.
	 */
	private void getCompletedMatters(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		reqeust.addParameters("end", StringUtil.build(true));
		APIResult<Integer> handledResult = bpmReceivedService.handledEndCount(reqeust);
		if (handledResult.isSuccess() && BeanUtils.isNotEmpty(handledResult.getData())) {
			count = handledResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(handledResult.getCause());
			throw new NotRequiredI18nException(handledResult.getState(), handledResult.getCause());
		}
	}

	/**
	 * Same end=true request as getCompletedMatters, but sent to handledTaskCount.
	 */
	private void getHandledTasks(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		reqeust.addParameters("end", StringUtil.build(true));
		APIResult<Integer> handledResult = bpmReceivedService.handledTaskCount(reqeust);
		if (handledResult.isSuccess() && BeanUtils.isNotEmpty(handledResult.getData())) {
			count = handledResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(handledResult.getCause());
			throw new NotRequiredI18nException(handledResult.getState(), handledResult.getCause());
		}
	}

	/**
	 * The general pending count, requested with an empty request so that no extra filter applies.
	 */
	private void getPendingMatters(Infobox infobox) {
		int count = -1;
		APIRequest reqeust = new APIRequest();
		APIResult<Integer> taskResult = bpmReceivedService.pendingCount(reqeust);
		if (taskResult.isSuccess() && BeanUtils.isNotEmpty(taskResult.getData())) {
			count = taskResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(taskResult.getCause());
			throw new NotRequiredI18nException(taskResult.getState(), taskResult.getCause());
		}
	}

	/**
	 * Unlike the other getters this one never throws for a missing count, because
	 * transferPendingMobile absorbs failures for each type. The tile therefore always gets a
	 * number, which is at least 0.
	 */
	private void getPendingMattersMobile(Infobox infobox) {
		// 移动端待办数为各类型待办数依次汇总
		int count = transferPendingMobile();
		infobox.setDataText(StringUtil.build(count));
	}

	/**
	 * Adds up the pending counts for employee, org, orgManager, role, position and group, one
	 * after another. A type that throws is logged and contributes nothing, and a negative count
	 * adds 0. For example, employee 3, org failing, orgManager 2 and role -1 give 5. Shift and
	 * assignee are not part of this total.
	 */
	private int transferPendingMobile() {
		int result = 0;
		try {
			// This tile is only a carrier for one type's count text and is never added to any
			// result list.
			Infobox infobox = new Infobox("ibps-icon-file-o", "orange2", "所属用户待办事宜", "pendingItems", "pendingItems", "-1");
			getPendingCount(infobox, "employee");
			// This line is reached only when getPendingCount succeeded, so the text has already
			// been replaced by the real count.
			int cnt = Integer.valueOf(infobox.getDataText());
			result += cnt >= 0 ? cnt : 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		try {
			Infobox infobox = new Infobox("ibps-icon-file-o", "light-brown", "所属组织待办事宜", "pendingItems", "pendingItems", "-1");
			getPendingCount(infobox, "org");
			int cnt = Integer.valueOf(infobox.getDataText());
			result += cnt >= 0 ? cnt : 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		try {
			Infobox infobox = new Infobox("ibps-icon-file-o", "yellow-crusta", "所属组织负责人待办事宜", "pendingItems", "pendingItems", "-1");
			getPendingCount(infobox, "orgManager");
			int cnt = Integer.valueOf(infobox.getDataText());
			result += cnt >= 0 ? cnt : 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		try {
			Infobox infobox = new Infobox("ibps-icon-file-o", "orange", "所属角色待办事宜", "pendingItems", "pendingItems", "-1");
			getPendingCount(infobox, "role");
			int cnt = Integer.valueOf(infobox.getDataText());
			result += cnt >= 0 ? cnt : 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		try {
			Infobox infobox = new Infobox("ibps-icon-file-o", "green-meadow", "所属岗位待办事宜", "pendingItems", "pendingItems", "-1");
			getPendingCount(infobox, "position");
			int cnt = Integer.valueOf(infobox.getDataText());
			result += cnt >= 0 ? cnt : 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		try {
			Infobox infobox = new Infobox("ibps-icon-file-o", "green", "所属用户组待办事宜", "pendingItems", "pendingItems", "-1");
			getPendingCount(infobox, "group");
			int cnt = Integer.valueOf(infobox.getDataText());
			result += cnt >= 0 ? cnt : 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Counts the deployed main-version definitions that the current user may start. When
	 * register.enabled is true the superuser flag stays false, so even a superuser is counted
	 * through the start-right filter.
	 */
	@ApiOperation(value = "新建流程列表统计", notes = "新建流程列表统计")
	@Override
	public APIResult<Integer> processNewCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			boolean isSuper = false;
			// The property is read as a string and parsed. Any value other than a case-insensitive
			// "true" leaves registration disabled.
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			// The request's own filters come first, and the fixed conditions below are added to
			// them.
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");
			// The user id and superuser flag are passed to the repository together with the
			// filter, which carries rightType=start.
			Integer count = bpmDefineRepository.queryCount(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			result.setData(count);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Paged list of deployed main-version definitions the current user may start. Unless
	 * skipBuildInternal is present it also marks favourites for the current user and fills in type
	 * names. It uses the same filters as processNewCount.
	 */
	@ApiOperation(value = "新建流程列表", notes = "新建流程列表")
	@Override
	public APIResult<APIPageList<BpmDefinePo>> processNew(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");
			// Only the list query adds this key, and it names "queryCount" as the count statement
			// for the paged result.
			queryFilter.addParamsFilter("countSqlKey", "queryCount");

			// The repository is switched into its for-update setting only for this one query and
			// switched back right after.
			bpmDefineRepository.setForUpdate();
			List<BpmDefinePo> list = bpmDefineRepository.query(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			bpmDefineRepository.removeForUpdate();
			// The key only needs to be present, whatever its value, to skip the favourite and
			// type-name steps and the per-row type lookups they cost.
			if (!request.containParameterKey("skipBuildInternal")) {
				bpmDefineRepository.loadFavorites(list, ContextUtil.getCurrentUserId());
				setTypeName(list);
			}
			APIPageList<BpmDefinePo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Parameterless variant that calls processNew with APIRequest(1, 20) and returns only the
	 * rows. It returns an empty list, not an error, when the call fails or gives no page.
	 */
	@ApiOperation(value = "新建流程列表", notes = "新建流程列表")
	@Override
	public APIResult<List<BpmDefinePo>> processNew2() {
		APIResult<List<BpmDefinePo>> result = new APIResult<List<BpmDefinePo>>();
		APIResult<APIPageList<BpmDefinePo>> page = processNew(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmDefinePo>());
		}
		return result;
	}

	/**
	 * Looks up the type name for each definition that has a type id, with one typeService call per
	 * row and no caching. Twenty rows with type ids therefore mean twenty calls. A failed lookup
	 * is logged as a warning and leaves that row's name unset, and the rest of the rows carry on.
	 */
	private void setTypeName(List<BpmDefinePo> list) {
		if (BeanUtils.isEmpty(list)) {
			return;
		}
		APIResult<TypePo> result = null;
		for (BpmDefinePo po : list) {
			if (BeanUtils.isNotEmpty(po.getTypeId())) {
				// The result variable is reassigned on each pass, so each row is judged only by
				// its own lookup.
				result = typeService.get(po.getTypeId());
				if (result.isSuccess()) {
					if (BeanUtils.isNotEmpty(result.getData())) {
						po.setTypeName(result.getData().getName());
					}
				} else {
					logger.warn("{}", result.getCause());
				}
			}
		}
	}

	/**
	 * Paged list of the user's favourite definitions under the same deployed, main-version and
	 * start-right filters as processNew. Every row is marked as a favourite because the query
	 * selects favourites only.
	 */
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表")
	@Override
	public APIResult<APIPageList<BpmDefinePo>> favorited(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");

			bpmDefineRepository.setForUpdate();
			List<BpmDefinePo> list = bpmDefineRepository.queryByFavorites(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			bpmDefineRepository.removeForUpdate();
			// The flag is set here because the favourites query does not set it, unlike
			// loadFavorites, which processNew uses.
			for(BpmDefinePo bpmDefinePo:list) {
				bpmDefinePo.setFavorites(true);
			}
			if (!request.containParameterKey("skipBuildInternal")) {
				setTypeName(list);
			}
			APIPageList<BpmDefinePo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Same query as favorited, but the rows are returned unpaged inside a one-item list of
	 * Favorites keyed "bpm" with the URL "favorites".
	 */
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表")
	@Override
	public APIResult<List<Favorites>> favoritedNew(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request){
		APIResult<List<Favorites>> result = new APIResult<List<Favorites>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");

			bpmDefineRepository.setForUpdate();
			List<BpmDefinePo> list = bpmDefineRepository.queryByFavorites(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			bpmDefineRepository.removeForUpdate();
			for(BpmDefinePo bpmDefinePo:list) {
				bpmDefinePo.setFavorites(true);
			}
			if (!request.containParameterKey("skipBuildInternal")) {
				setTypeName(list);
			}
			// The list holds exactly one group. Even with no favourites, the client receives that
			// single "bpm" entry with empty data.
			List<Favorites> resultFavorites = new ArrayList<>();
			Favorites bpmFavorites = new Favorites();
			bpmFavorites.setKey("bpm");
			bpmFavorites.setUrl("favorites");
			bpmFavorites.setData(list);
			resultFavorites.add(bpmFavorites);
			result.setData(resultFavorites);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Parameterless form that delegates to favoritedNew with APIRequest(1, 20), so its filters and
	 * errors are the same.
	 */
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表(get请求方式)")
	@Override
	public APIResult<List<Favorites>> favoritedNew2(){
		return favoritedNew(new APIRequest(1,20));
	}

	/**
	 * Counts the instances the current user started that match the request's filters. Errors
	 * become a BPMN error result.
	 */
	@ApiOperation(value = "我的请求列表统计", notes = "我的请求列表统计")
	@Override
	public APIResult<Integer> myRequestCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			Integer count = bpmInstRepository.queryRequestCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Paged list of the current user's requests, queried under the for-update setting. Unless
	 * skipBuildInternal is present, BpmInstBuilder then fills in the rows' extra data.
	 */
	@ApiOperation(value = "我的请求列表", notes = "我的请求列表")
	@Override
	public APIResult<APIPageList<BpmInstPo>> myRequest(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			bpmInstRepository.setForUpdate();
			List<BpmInstPo> list = bpmInstRepository.queryRequest(userId, queryFilter);
			bpmInstRepository.removeForUpdate();
			// Just as in processNew, the mere presence of the key skips building the extra data.
			if (!request.containParameterKey("skipBuildInternal")) {
				BpmInstBuilder.build(list);
			}
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Parameterless variant that fetches myRequest with APIRequest(1, 20). It returns an empty
	 * list when the call fails or returns no page.
	 */
	@ApiOperation(value = "我的请求列表", notes = "我的请求列表")
	@Override
	public APIResult<List<BpmInstPo>> myRequest2() {
		APIResult<List<BpmInstPo>> result = new APIResult<List<BpmInstPo>>();
		APIResult<APIPageList<BpmInstPo>> page = myRequest(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmInstPo>());
		}
		return result;
	}

	/**
	 * Paged list of the current user's completed instances. Unlike myRequest it neither switches
	 * the repository setting nor builds extra row data.
	 */
	@ApiOperation(value = "我的办结列表", notes = "我的办结列表")
	@Override
	public APIResult<APIPageList<BpmInstPo>> myCompleted(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstPo> list = bpmInstRepository.queryCompleted(userId, queryFilter);
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Counts the current user's drafts under the request's filters. getMyDrafts uses it for the
	 * dashboard tile.
	 */
	@ApiOperation(value = "我的草稿列表统计", notes = "我的草稿列表统计")
	@Override
	public APIResult<Integer> myDraftCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			Integer count = bpmInstRepository.queryDraftsCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Paged list of the current user's drafts, returned without extra row data.
	 */
	@ApiOperation(value = "我的草稿列表", notes = "我的草稿列表")
	@Override
	public APIResult<APIPageList<BpmInstPo>> myDraft(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstPo> list = bpmInstRepository.queryDrafts(userId, queryFilter);
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Counts withdrawn instances by loading the full list and taking its size, rather than running
	 * a count query.
	 */
	@ApiOperation(value = "我的撤销列表统计", notes = "我的撤销列表统计")
	@Override
	public APIResult<Integer> myRevokeCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			// The skip-internal setting is active only around this one query, so the rows come
			// back without their internal data, which a count does not need.
			bpmInstRepository.setSkipInternal();
			List<BpmInstPo> list = bpmInstRepository.queryRevokeIncludeSign(userId, queryFilter);
			bpmInstRepository.removeSkipInternal();
			// A null list counts as 0, so the dashboard tile shows 0 and not a failure.
			result.setData(list == null ? 0 : list.size());
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Deletes the drafts with the given ids through the BpmInst domain object and returns a
	 * localised success message. The request must pass signature checking, and it is tagged for
	 * submit control.
	 */
	@Signature
	@ApiOperation(value = "删除草稿", notes = "删除草稿", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> removeDraft(@ApiParam(name = "ids", value = "流程草稿id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmInst.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.removeDraft"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Newer desktop dashboard with six tiles, in this order: new process, handled, completed, my
	 * requests, my completed and my drafts. It uses the same modes, pool, stopwatch and per-tile
	 * failure handling as findDashboard.
	 */
	@ApiOperation(value = "流程仪表盘(新)", notes = "流程仪表盘(新)")
	@Override
	public APIResult<List<Infobox>> findDashboardBpmn() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		String localId = UniqueIdUtil.getId();
		String step = "stop watch find dashboard bpmn";
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>(); // jd-async 参数定义
		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			String name = "Dashboard-bpmn";
			executorService = ExecutorServiceFactory.createFixedExecutorService(new ICalculateThreadSize() {
				@Override
				public int calculate() {
					// 线程数至少为 8
					return Math.max(8, CalculateThreadSizeUtil.maxThreadSize());
				}
			});
			executor = new MultiTaskExecutor(name, executorService);
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "new process count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "handled count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "completed count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "my request count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "my completed count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myCompleted(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "my draft count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	/**
	 * Pending dashboard with eight tiles, one per assignment type, in this order: employee, org,
	 * orgManager, shift, role, position, group and assignee. Each tile is registered through
	 * pendingCount, so a failing type leaves only its own tile at "-1".
	 */
	@ApiOperation(value = "流程仪表盘(待办)", notes = "流程仪表盘(待办)")
	@Override
	public APIResult<List<Infobox>> findDashboardPending() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		String localId = UniqueIdUtil.getId();
		String step = "stop watch find dashboard-pending";
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>(); // jd-async 参数定义
		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			String name = "Dashboard-pending";
			executorService = ExecutorServiceFactory.createFixedExecutorService(new ICalculateThreadSize() {
				@Override
				public int calculate() {
					// 线程数至少为 8
					return Math.max(8, CalculateThreadSizeUtil.maxThreadSize());
				}
			});
			executor = new MultiTaskExecutor(name, executorService);
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "user type count");
			try {
				// This longer constructor also sets the icon, colour, text, URL, alias and "-1"
				// placeholder, so the helper does not style the tile.
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "orange2", "所属用户待办事宜", "pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "employee");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "org type count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "light-brown", "所属组织待办事宜", "pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "org");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "orgManager type count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "yellow-crusta", "所属组织负责人待办事宜", "pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "orgManager");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "shift type count");
			try {
				// Shift and assignee tiles get their own URLs, pendingShift and pendingAssignee.
				// The other six types share pendingItems.
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "blue-madison", "转办事宜", "pendingShift", "pendingShift", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "shift");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "role type count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "orange", "所属角色待办事宜", "pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "role");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "position type count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "green-meadow", "所属岗位待办事宜", "pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "position");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "group type count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "green", "所属用户组待办事宜", "pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "group");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "assignee type count");
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "blue", "代理事宜", "pendingAssignee", "pendingAssignee", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "assignee");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	/**
	 * 按照类型拿到对应的待办数
	 *
	 * @param infobox
	 * @param type
	 */
	private void getPendingCount(Infobox infobox, String type) {
		int count = -1;

		// On success the count replaces the placeholder. On failure or empty data the cause
		// becomes the tile's message and an exception is thrown, which the scheduling code logs or
		// wraps.
		APIResult<Integer> result = getPendingCountByType(type);
		if (result.isSuccess() && BeanUtils.isNotEmpty(result.getData())) {
			count = result.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(result.getCause());
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
	}

	/**
	 * Maps a type key to the received-task service's matching pending-count call, always with an
	 * empty request. The keys recognised are employee, org, orgManager, role, position, group,
	 * assignee and shift.
	 */
	private APIResult<Integer> getPendingCountByType(String type) {
		APIRequest request = new APIRequest();
		APIResult<Integer> result = new APIResult<Integer>();

		// Matching is exact and case-sensitive, so "Org" would not select the org count.
		switch (type) {
		case "employee": {
			result = bpmReceivedService.pending4UserCount(request);
			break;
		}
		case "org": {
			result = bpmReceivedService.pending4OrgCount(request);
			break;
		}
		case "orgManager": {
			result = bpmReceivedService.pending4OrgManagerCount(request);
			break;
		}
		case "role": {
			result = bpmReceivedService.pending4RoleCount(request);
			break;
		}
		case "position": {
			result = bpmReceivedService.pending4PositionCount(request);
			break;
		}
		case "group": {
			result = bpmReceivedService.pending4GroupCount(request);
			break;
		}
		case "assignee": {
			result = bpmReceivedService.pending4AssigneeCount(request);
			break;
		}
		case "shift": {
			result = bpmReceivedService.pending4ShiftCount(request);
			break;
		}
		// An unrecognised type makes no service call and returns the freshly built APIResult with
		// no data set.
		default:
			break;
		}
		return result;
	}

}
