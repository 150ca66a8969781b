/*
 * Runs the ERP scheme-receive wizard page and the background work behind it. Step navigation
 * validates and stores the step being left, then loads the target step, and keeps the shown index
 * in the page cache under "currentStep". asyncOpen, asyncSave and asyncReceive each open a
 * real-time job that runs ViewPluginAsyncDefaultTask with the page id, the plugin class and an
 * action key ("async_open", "barsave" or "barreceive"). taskAsyncOpen turns the notice's to-do
 * rows into eb_receive_data records in batches of 500. receive validates those records, creates
 * the target data, then rebuilds caches and cubes and republishes rules. Both hold a mutex keyed
 * by the target model id and wrap their work in initOldMapping/clearOldMapping on the shared
 * ReceiveSchemeContext.
 */
package kd.epm.eb.formplugin.erp.receive;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.DimensionSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.enums.ReceiveStatusEnum;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.end.ErpReceiveHelper;
import kd.epm.eb.business.erp.receive.init.IErpReceiveInitService;
import kd.epm.eb.business.erp.receive.init.SchemeReceiveInitServiceFactory;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.RangeServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.variable.VariableCacheService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;
import kd.epm.eb.formplugin.erp.wizard.receive.IReceiveWizard;
import kd.epm.eb.formplugin.erp.wizard.receive.ReceiveWizardFactory;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.RuleManageSaveOp;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.business.erp.task.McSchemeExecuteTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErpSchemeReceiveMainHelper {

	/**
	 * Used only by receive, to log rule save, date update and release failures without stopping
	 * the receive.
	 */
	private static final Log log = EpmLogFactory.getLog(ErpSchemeReceiveMainHelper.class);

	public static Wizard getWizard(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// "wizardap" is the wizard control; setCurrentStep pushes the new step index to it so the
		// step bar matches the page cache.
		return (Wizard) erpSchemeMainPlugin.getControl("wizardap");
	}

	/**
	 * 异步保存
	 * @param erpSchemeMainPlugin
	 */
	public static void taskAsyncSave(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin){
		// Reloads the notice status from the database before saving, so a notice whose status has
		// already moved on is not overwritten.
		if(checkFailBoolean(erpSchemeMainPlugin.getSchemeContext().getMcSchemeNoticeBean())){
			erpSchemeMainPlugin.getView().showTipNotification(FormPluginTipUtils.cannotModify());
			return;
		}
		// Unlike next/previous, this validates and stores the step currently shown and does not
		// move to another step.
		IReceiveWizard prev = ReceiveWizardFactory.createWizard(ErpSchemeReceiveMainHelper.getCurrentStep(erpSchemeMainPlugin));
		if (prev == null || !prev.validate(erpSchemeMainPlugin)) {
			return;
		}
		// The success tip appears only when storeData reports true; a false result shows nothing.
		if (prev.storeData(erpSchemeMainPlugin)) {
			erpSchemeMainPlugin.getView().showSuccessNotification(FormPluginTipUtils.saveSuccess());
		}
	}

	/**
	 * 再次判断该通知是否可以修改
	 * @param mcSchemeNoticeBean
	 * @return
	 */
	public static boolean checkFailBoolean(McSchemeNoticeBean mcSchemeNoticeBean) {
		// Returns true (blocked) without a database call when the in-memory status is anything
		// other than NULL or WAIT_CONFIRM. Otherwise it reloads the notice by id and is blocked
		// only if the stored status has moved on; a notice not found counts as editable. Example:
		// in memory WAIT_CONFIRM but stored as some other status gives true.
		if (McSchemeNoticeStatusEnum.NULL.getCode().equals(mcSchemeNoticeBean.getStatus())
				|| McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(mcSchemeNoticeBean.getStatus())) {
			McSchemeNoticeBean dbMcSchemeNoticeBean = McSchemeNoticeService.getInstance().get(mcSchemeNoticeBean.getId());
			if(dbMcSchemeNoticeBean != null){
				return !(McSchemeNoticeStatusEnum.NULL.getCode().equals(dbMcSchemeNoticeBean.getStatus())
						|| McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(dbMcSchemeNoticeBean.getStatus()));
			}else {
				return false;
			}
		}
		return true;
	}

	/**
	 * 执行分发
	 * @param erpSchemeMainPlugin
	 */
	public static void assign(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin){
		// The job receives a one-element schemeList holding this scheme's id, and closing the job
		// window calls back into the plugin with the key "barassign".
		new RealTimeJobBuilder()
				.setShowClose(true)
				.setJobTitle(ResManager.loadKDString("执行分发", "ErpDisSchemeFormExecuteUtil_1", "epm-eb-formplugin"))
				.setTaskClassName(McSchemeExecuteTask.class.getName())
				.addCustomParams("schemeList", Lists.newArrayList(erpSchemeMainPlugin.getSchemeId()))
				.showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin,"barassign"));
	}

	/**
	 * 退出方案编辑
	 * @param erpSchemeMainPlugin
	 */
	public static void exit(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		erpSchemeMainPlugin.getView().close();
	}

	/**
	 * 上一步
	 * @param erpSchemeMainPlugin
	 */
	public static void previous(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// Passes -1 as prevStep, so the step being left is neither validated nor stored; only the
		// target step's loadData runs. From step 2 this becomes setCurrentStep(1, -1).
		setCurrentStep(erpSchemeMainPlugin, getCurrentStep(erpSchemeMainPlugin) - 1, -1);
	}

	/**
	 * 下一步
	 * @param erpSchemeMainPlugin
	 */
	public static void next(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// next validates and stores the current step before loading currentStep + 1; if validation
		// fails the page stays where it is.
		int currentStep = getCurrentStep(erpSchemeMainPlugin);
		setCurrentStep(erpSchemeMainPlugin, currentStep + 1, currentStep);
	}

	/**
	 * 步骤跳转
	 * @param erpSchemeMainPlugin
	 * @param step
	 * @param prevStep
	 */
	private static void setCurrentStep(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin, int step, int prevStep) {
		// A negative prevStep skips the leave checks, which previous and initStep rely on.
		if (prevStep >= 0) {
			IReceiveWizard prev = ReceiveWizardFactory.createWizard(prevStep);
			if ((prev == null) || (!prev.validate(erpSchemeMainPlugin))) {
				return;
			}
			// The storeData result is ignored here, so navigation continues even if storing
			// reports false.
			prev.storeData(erpSchemeMainPlugin);
		}
		// A negative target does nothing, so previous on step 0 (target -1) leaves the page
		// unchanged.
		if (step >= 0) {
			IReceiveWizard next = ReceiveWizardFactory.createWizard(step);
			// If the target step cannot be created or its loadData fails, the cache, the wizard
			// bar and the buttons keep their old state.
			if ((next == null) || (!next.loadData(erpSchemeMainPlugin))) {
				return;
			}
			// Written only after a successful load, so getCurrentStep always names the step whose
			// data is on screen.
			erpSchemeMainPlugin.getPageCache().put("currentStep", String.valueOf(step));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("currentStep", Integer.valueOf(step));
			ErpSchemeReceiveMainHelper.getWizard(erpSchemeMainPlugin).setWizardCurrentStep(map);
			// On the last step "barnext" is hidden; "barreceive" shows only there and only in edit
			// mode; "barprevious" follows hasPrevious.
			erpSchemeMainPlugin.getView().setVisible(Boolean.valueOf(next.hasNext()), new String[]{"barnext"});
			erpSchemeMainPlugin.getView().setVisible(Boolean.valueOf(!next.hasNext() && erpSchemeMainPlugin.getSchemeContext().isEdit()), new String[]{"barreceive"});
			erpSchemeMainPlugin.getView().setVisible(Boolean.valueOf(next.hasPrevious()), new String[]{"barprevious"});
		}
	}

	/**
	 * 初始化
	 * @param erpSchemeMainPlugin
	 */
	public static void initStep(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// Starts at step 0 with no step to leave, so only step 0's loadData runs.
		setCurrentStep(erpSchemeMainPlugin, 0, -1);
	}

	/**
	 * 获取当前步骤
	 * @param erpSchemeMainPlugin
	 * @return
	 */
	public static int getCurrentStep(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// The index is stored as a string and parsed back here; setCurrentStep is its only writer.
		return IDUtils.toLong(erpSchemeMainPlugin.getPageCache().get("currentStep")).intValue();
	}

	/**
	 * 异步加载
	 *
	 * @param erpSchemeReceiveMainPlugin
	 */
	public static void asyncOpen(ErpSchemeReceiveMainPlugin erpSchemeReceiveMainPlugin) {


		// 初始化：解析数据
		new RealTimeJobBuilder()
				// 不允许中断
				.setCanStop(false)
				.setShowClose(true)
				.setCanBackground(false)
				.setJobTitle(ResManager.loadKDString("解析数据中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_1", "epm-eb-formplugin"))
				.setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
				// 构建异步任务参数pageId
				.addCustomParams("viewPluginTaskParam",
						SerializationUtils.serializeToBase64(
								new ViewPluginTaskParam(erpSchemeReceiveMainPlugin.getView().getPageId(), erpSchemeReceiveMainPlugin.getClass().getName(), true, "async_open")))
				// 弹出构建异步任务窗口
				.showForm(erpSchemeReceiveMainPlugin, new CloseCallBack(erpSchemeReceiveMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));

	}

	/**
	 * 异步保存
	 * @param erpSchemeMainPlugin
	 */
	public static void asyncSave(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {
		// 执行修改页面保存操作
		new RealTimeJobBuilder()
				// 不允许中断
				.setCanStop(false)
				.setShowClose(true)
				.setCanBackground(false)
				.setJobTitle(ResManager.loadKDString("保存中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_2", "epm-eb-formplugin"))
				.setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
				// 构建异步任务参数pageId
				.addCustomParams("viewPluginTaskParam",
						SerializationUtils.serializeToBase64(
								new ViewPluginTaskParam(erpSchemeMainPlugin.getView().getPageId(), erpSchemeMainPlugin.getClass().getName(), true, "barsave")))
				// 弹出构建异步任务窗口
				.showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
	}

	/**
	 * 异步接收
	 * @param erpSchemeMainPlugin
	 */
	public static void asyncReceive(ErpSchemeReceiveMainPlugin erpSchemeMainPlugin) {

		// Throws KDBizException before any job window opens when the source model id equals the
		// fixed id checked in checkUnitTestModel.
		checkUnitTestModel(erpSchemeMainPlugin.getMcSchemeNoticeBean().getSrcModelId());

		// 创建异步接收任务
		new RealTimeJobBuilder()
				.setCanStop(false)
				.setShowClose(true)
				.setCanBackground(false)
				.setJobTitle(ResManager.loadKDString("开始接收中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_3", "epm-eb-formplugin"))
				.setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
				// 构建异步任务参数pageId
				.addCustomParams("viewPluginTaskParam",
						SerializationUtils.serializeToBase64(
								new ViewPluginTaskParam(erpSchemeMainPlugin.getView().getPageId(), erpSchemeMainPlugin.getClass().getName(), true, "barreceive")))
				// 弹出构建异步任务窗口
				.showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
	}

	/**
	 * 任务页面初始化页面所需数
	 * @param schemeContext
	 */
	public static void taskAsyncOpen(ReceiveSchemeContext schemeContext) {

		// The notice supplies the target model, batch, scheme and tenant information used for
		// every record built below.
		McSchemeNoticeBean mcSchemeNoticeBean = schemeContext.getMcSchemeNoticeBean();

		// Uses the same mutex key as taskAsyncReceive, so opening and receiving for one target
		// model cannot overlap.
		MutexServiceHelper.requestMutex("/eb/erp/"+mcSchemeNoticeBean.getTarModelId(), "eb_receive_data", "mutex", true, () -> {

			// Stored on each record and also used to delete this batch's records when the import
			// fails.
			String tenantString = EbReceiveDataService.getInstance().getTenantString(mcSchemeNoticeBean.getTenantinfo());

			// Taken before the import; the per-type services and afterSave read the target model
			// through it.
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mcSchemeNoticeBean.getTarModelId());

			try {
				// Fills schemeContext.getOldMappings() with earlier mappings, which the checks
				// below use to mark rows as already received; the finally block clears it.
				ErpCommonHelper.initOldMapping(schemeContext);

				// 查询待办ID集合
				Set<Long> mcToDoIdSet = ErpMcToDoListHepler.queryMcToDoIdSet(mcSchemeNoticeBean);
				// Returning here exits the whole mutex block, so afterSave and the cache reload
				// below are skipped as well; the finally still clears the mappings.
				if (CollectionUtils.isEmpty(mcToDoIdSet)) {
					return;
				}

				// 维度的number属性
				Map<Long, String> dimNumberMap = new HashMap<>(16);

				// Dimension to-dos of this batch are read first to build a
				// bizId-to-dimension-number map, which later decides where view-member mappings
				// are looked up.
				List<McToDoListBean> beans = ErpMcToDoListHepler.queryMcToDoList(EbReceiveDataService.getInstance().getTenantString(mcSchemeNoticeBean.getTenantinfo()),
						mcSchemeNoticeBean.getBatchId(),
						EbStrategyEnum.DIMENSION.getNumber(),
						BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
				for (McToDoListBean bean : beans) {
					// Rows whose data does not parse into a snapshot are skipped and add no entry.
					DimensionSnapshotDto dto = JSONUtils.parse(bean.getData(), DimensionSnapshotDto.class);
					if (null == dto) {
						continue;
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> jsonMap = JSONUtils.parse(dto.getDimension(), HashMap.class);
					dimNumberMap.put(bean.getBizId(), (String) jsonMap.get("number"));
				}

				// One buffer is reused for every batch: each batch fills it, saves it and clears
				// it.
				List<DynamicObject> dynamicObjectList = new ArrayList<>(500);
				// One service per entity type is created lazily and reused; computeIfAbsent stores
				// no null result, so a type without a service is asked for again on each row.
				Map<BizEntityLoadProperty, IErpReceiveInitService> schemeReceiveServiceMap = new HashMap<>(16);
				// The creator and time are taken once, so every record of this run shares the same
				// values.
				long currUserIdLong = RequestContext.get().getCurrUserId();
				Date nowDate = TimeServiceHelper.now();

				// To-do ids are handled 500 at a time: each chunk is queried, converted and saved
				// before the next one starts.
				BatchUtils.batchConsume(mcToDoIdSet, 500, itemMcToDoIdList -> {

					List<McToDoListBean> mcToDoListBeanList = ErpMcToDoListHepler.queryMcToDoList(itemMcToDoIdList);
					if (CollectionUtils.isEmpty(mcToDoListBeanList)) {
						return;
					}

					for (McToDoListBean mcToDoListBean : mcToDoListBeanList) {
						String entityNumberString = mcToDoListBean.getEntityNumber();
						// Rows with a blank entity number, an unknown entity type or no service
						// are skipped and produce no record.
						if (StringUtils.isBlank(entityNumberString)) {
							continue;
						}
						BizEntityLoadProperty entityLoadProperty = BizEntityLoadProperty.indexByEntityNumber(entityNumberString);
						if (null == entityLoadProperty) {
							continue;
						}
						IErpReceiveInitService receiveService = schemeReceiveServiceMap.computeIfAbsent(entityLoadProperty,
								item -> SchemeReceiveInitServiceFactory.getISchemeReceiveService(entityLoadProperty));
						if (null == receiveService) {
							continue;
						}
						// The service instance is shared across rows, so the context is set again
						// before each use.
						receiveService.setSchemeContext(schemeContext);
						DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_receive_data");
						dynamicObjectList.add(dynamicObject);
						dynamicObject.set("scheme", mcSchemeNoticeBean.getSchemeId());
						dynamicObject.set("model", mcSchemeNoticeBean.getTarModelId());
						dynamicObject.set("bizmodel", mcSchemeNoticeBean.getTarBizModelId());
						dynamicObject.set("creater", currUserIdLong);
						dynamicObject.set("createtime", nowDate);
						dynamicObject.set("entitynumber", entityNumberString);
						dynamicObject.set("batchid", mcSchemeNoticeBean.getBatchId());
						dynamicObject.set("status", ReceiveStatusEnum.INIT.getCode());
						dynamicObject.set("tenant", tenantString);
						dynamicObject.set("todoid", mcToDoListBean.getId());
						dynamicObject.set("originbizid", mcToDoListBean.getBizId());
						dynamicObject.set("origindatanumber", mcToDoListBean.getBizNumber());
						// addProperty runs before the mapping checks because they read fields,
						// such as origindimensionnid, that this method does not set itself.
						receiveService.addProperty(modelCacheHelper, entityLoadProperty, mcSchemeNoticeBean, mcToDoListBean, dynamicObject);
						// A row whose entity number and bizId already appear in the old mappings
						// is marked RECEIVED and keeps the earlier target id as its
						// mappingrelation.
						if (schemeContext.getOldMappings().get(entityNumberString) != null && schemeContext.getOldMappings().get(entityNumberString).get(mcToDoListBean.getBizId()) != null) {
							dynamicObject.set("tips", ReceiveTypeEnum.RECEIVED.getValue());
							dynamicObject.set("mappingrelation", schemeContext.getOldMappings().get(entityNumberString).get(mcToDoListBean.getBizId()));
						} else if (BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber().equals(entityNumberString)) {
							long dimensionid = dynamicObject.getLong("origindimensionnid");
							String dimNumber = dimNumberMap.get(dimensionid);
							if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimNumber)) {
								String treeModel = BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber();
								SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
								if (dimensionEnum != null) {
									treeModel = dimensionEnum.getMemberTreemodel();
								}
								if (schemeContext.getOldMappings().get(treeModel) != null && schemeContext.getOldMappings().get(treeModel).get(mcToDoListBean.getBizId()) != null) {
									dynamicObject.set("tips", ReceiveTypeEnum.RECEIVED.getValue());
									dynamicObject.set("mappingrelation", schemeContext.getOldMappings().get(treeModel).get(mcToDoListBean.getBizId()));
								}
							}
						}
						// A dimension row that ended up with a mapping is also registered in the
						// context through addMapping.
						if (entityLoadProperty == BizEntityLoadProperty.EB_DIMENSION) {
							Long mappingid = dynamicObject.getLong("mappingrelation");
							if (IDUtils.isNotNull(mappingid)) {
								schemeContext.addMapping(entityLoadProperty.getEntityNumber(), mcToDoListBean.getBizId(), mappingid);
							}
						}

						// Both name fields are cut to 300 characters before saving.
						setMaxLengthNameString(dynamicObject, "origindataname");
						setMaxLengthNameString(dynamicObject, "targetbizname");
					}

					// Saves only the rows built for this chunk, because the buffer was cleared
					// after the previous save.
					SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
					dynamicObjectList.clear();

				});

			} catch (Exception e) {
				// Any failure deletes all receive data for this batch and tenant, including chunks
				// already saved, and then rethrows the error wrapped in a RuntimeException.
				EbReceiveDataService.getInstance().deleteReceiveData(mcSchemeNoticeBean.getBatchId(), tenantString);
				throw new RuntimeException(e);
			} finally {
				// Runs on both success and failure so the old mappings do not stay in the context.
				ErpCommonHelper.clearOldMapping(schemeContext);
			}

			// Reached only when the import did not throw. afterSave is called for every entity
			// type that has a service, whether or not rows of that type were seen.
			for (BizEntityLoadProperty bizEntityLoadProperty : BizEntityLoadProperty.values()) {
				IErpReceiveInitService schemeReceiveService = SchemeReceiveInitServiceFactory.getISchemeReceiveService(bizEntityLoadProperty);
				if (null == schemeReceiveService) {
					continue;
				}
				schemeReceiveService.afterSave(schemeContext, modelCacheHelper, bizEntityLoadProperty, mcSchemeNoticeBean);
			}

			// The second argument forces a reload, so later readers see the model as changed by
			// afterSave.
			ModelCacheContext.getOrCreate(modelCacheHelper.getModelobj().getId(), true);
		});

	}


	/**
	 * 超过300，保存前自动截取字符串
	 *
	 * @param dynamicObject
	 * @param keyString
	 */
	public static void setMaxLengthNameString(DynamicObject dynamicObject, String keyString) {
		// Only properties that exist on the entity are touched; values that are neither strings
		// nor locale strings are left as they are.
		if (dynamicObject.getDataEntityType().getProperties().containsKey(keyString)) {
			Object nameObject = dynamicObject.get(keyString);
			if (nameObject instanceof String) {

				// commons-lang3 substring keeps the first 300 characters, so a 350-character name
				// becomes 300 characters and shorter names are unchanged.
				dynamicObject.set(keyString, StringUtils.substring((String) nameObject, 0, 300));
			} else if (nameObject instanceof ILocaleString) {
				// Builds a new LocaleString and cuts every language value separately, so each
				// language is capped at 300.
				ILocaleString localeString = (ILocaleString) nameObject;
				LocaleString newLocaleString = new LocaleString();
				for (Map.Entry<String, String> entry : localeString.entrySet()) {
					newLocaleString.setItem(entry.getKey(), StringUtils.substring(entry.getValue(), 0, 300));
				}
				dynamicObject.set(keyString, newLocaleString);
			}
		}
	}

	/**
	 * 异步接收方案
	 * @param erpSchemeReceiveMainPlugin
	 */
	public static void taskAsyncReceive(ErpSchemeReceiveMainPlugin erpSchemeReceiveMainPlugin) {
		ReceiveSchemeContext schemeContext = erpSchemeReceiveMainPlugin.getSchemeContext();
		McSchemeNoticeBean mcSchemeNoticeBean = schemeContext.getMcSchemeNoticeBean();

		// Same status rules as checkFailBoolean: receiving is refused once the stored notice is no
		// longer NULL or WAIT_CONFIRM.
		if(secondReceiveBoolean(mcSchemeNoticeBean)){
			erpSchemeReceiveMainPlugin.getView().showTipNotification(FormPluginTipUtils.cannotReceiveTwice());
			return;
		}

		// The lock is held for the whole receive, including the cube and rule work.
		MutexServiceHelper.requestMutex("/eb/erp/" + mcSchemeNoticeBean.getTarModelId(), "eb_receive_data", "mutex", true, () -> {
			receive(erpSchemeReceiveMainPlugin, schemeContext, mcSchemeNoticeBean);
		});

	}

	/**
	 * 接收方案
	 * @param erpSchemeReceiveMainPlugin
	 * @param schemeContext
	 * @param mcSchemeNoticeBean
	 */
	public static void receive(ErpSchemeReceiveMainPlugin erpSchemeReceiveMainPlugin, ReceiveSchemeContext schemeContext, McSchemeNoticeBean mcSchemeNoticeBean) {
		// Started before any work, so the time recorded in the finally covers both the validation
		// and the receive.
		MetricsTimer metricsTimer = new MetricsTimer();
		try {
			// The old mappings must be loaded before validation and creation read them; the
			// finally clears them.
			ErpCommonHelper.initOldMapping(schemeContext);

			// Any validation message stops the receive; the messages are joined with line breaks
			// in the failure dialog.
			List<String> validateInfoList = ErpReceiveHelper.validateReceiveData(schemeContext);
			if (CollectionUtils.isEmpty(validateInfoList)) {
				// Reset before createReceiveData because the rule steps below act only on the ids
				// that this run adds to the list.
				schemeContext.setNeedReleaseRuleIdLongList(null);
				ErpReceiveHelper.createReceiveData(schemeContext);
				// The cube version is raised first, then the model cache is forcibly reloaded and
				// the property, range, variable, mapping and rule caches are cleared, so later
				// steps read the new members.
				CubeUtils.updateCubeVersion(mcSchemeNoticeBean.getTarModelId());
				// 重新加载模型缓存
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mcSchemeNoticeBean.getTarModelId(), true);
				// 重建属性缓存
				MemberPropCacheService.rebulid(mcSchemeNoticeBean.getTarModelId());
				//清空权限缓存
				RangeServiceHelper.removeAllMemberRange();
				// Property ranges and property details are cleared as well as member ranges, so
				// permission checks are rebuilt from the new members.
				RangeServiceHelper.removeAllPropRange();
				RangeServiceHelper.removeAllPropDetail();
				// Variable caches are dropped for the target model only.
				VariableCacheService.getInstance().clearCache(mcSchemeNoticeBean.getTarModelId());
				//发布到数据集并同步cube
				Map<Object, DynamicObject> datasets = DataSetServiceHelper.loadDatasets(mcSchemeNoticeBean.getTarModelId());
				// One config object is fetched and shared by every dataset in the loop below.
				ShrekConfig config = ShrekConfigServiceHelper.getBgMDConfig();
				Long modelId = schemeContext.getMcSchemeNoticeBean().getTarModelId();
				Model model = modelCacheHelper.getModelobj();
				for (DynamicObject datasetObject : datasets.values()) {
					// Each dataset is checked before conversion, and datasets without a valid id
					// are skipped.
					CubeUtils.get().checkDataset(modelId, datasetObject.getLong("id"));
					Dataset dataset = Dataset.of(datasetObject);
					if (!IDUtils.isNotNull(dataset.getId())) {
						continue;
					}
					// A dataset that already has a cube is updated with deletion of OLAP members
					// enabled; otherwise a new cube is created.
					if (ShrekOlapServiceHelper.existCube(model, dataset)) {
						config.setDelOlapMember(true);
						ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
					} else {
						ShrekOlapServiceHelper.createCube(model, dataset, modelCacheHelper, config);
					}
				}
				//影响的维度成员版本增1
				for (Dimension dimension : modelCacheHelper.getDimensionList()) {
					// Every dimension of the model has its member version raised with reason
					// "ERP_RECEIVE", not only the dimensions that changed.
					DimMembPermVerHelper.updateVer4MembChanged(null, modelId, dimension.getId(), "ERP_RECEIVE");
				}
				// The centralized cache is cleared only when the model has an Entity dimension.
				Dimension entityDimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
				if (entityDimension != null) {
					CubeUtils.clearCentralizedCache(modelId, entityDimension.getId());
				}
				// Member mapping caches for the model are cleared.
				BgMemMappingServiceHelper.clearCacheByModel(modelId, false);

				// clear rule cache
				RuleCacheService.getInstance().clearCache(mcSchemeNoticeBean.getTarBizModelId());

				// Stays null unless rule release fails; only that failure reaches the user, while
				// save and date-update failures are only logged.
				String errorMessageString = null;
				// All rule handling is skipped when createReceiveData added no rule ids.
				if (CollectionUtils.isNotEmpty(schemeContext.getNeedReleaseRuleIdLongList())) {

					// Collects the id and number of each rule that failed to save, and is logged
					// once in the finally.
					Map<Long, String> failSaveRuleNumberStringMap = new HashMap<>(16);

					try {

						// If this query throws, the outer catch logs it and no rule is saved.
						List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(schemeContext.getNeedReleaseRuleIdLongList());

						for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
							// Each rule is saved in its own audit pojo and try block, so one
							// failure does not stop the rest.
							try {
								RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
								ModelPojo modelPojo = new ModelPojo();
								modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleManageRowPojo));
								ruleAuditPojo.setModelPojo(modelPojo);
								new RuleManageSaveOp(null).saveRuleAuditPojo(ruleAuditPojo);
							} catch (Exception e) {
								log.error("erp_rule_item_save: {}", ruleManageRowPojo.getNumberString(), e);
								Long ruleIdLong = Convert.toLong(ruleManageRowPojo.getIdString());
								// Only non-null, non-zero ids are recorded in the failure map.
								if (ObjUtils.notNullOrZero(ruleIdLong)) {
									failSaveRuleNumberStringMap.put(ruleIdLong, ruleManageRowPojo.getNumberString());
								}
							}
						}
					} catch (Exception e) {
						log.error("erp_rule_save", e);
					} finally {
						if (MapUtils.isNotEmpty(failSaveRuleNumberStringMap)) {
							log.error("FAIL_TO_SAVE_RULE: {}", JsonUtils.getJsonString(failSaveRuleNumberStringMap));
						}
					}

					try {
						// Sets the modify date of every listed rule to the context date in one
						// batch update on the "epm" route; a failure is only logged.
						List<Object[]> updateDateParams = new ArrayList<>(schemeContext.getNeedReleaseRuleIdLongList().size());
						for (Long ruleId : schemeContext.getNeedReleaseRuleIdLongList()) {
							updateDateParams.add(new Object[]{schemeContext.getDate(), ruleId});
						}
						DB.executeBatch(DBRoute.of("epm"), "update t_eb_bizruleset set fmodifydate = ? where fid = ?", updateDateParams);
					} catch (Exception e) {
						log.error("erp_rule_update_date", e);
					}

					try {
						// Releases the rules, then syncs their template binding for the target
						// model and business model; the first exception's message becomes the
						// error shown.
						RuleUtils.release(schemeContext.getNeedReleaseRuleIdLongList());
						RuleReleasePojo ruleReleasePojo = new RuleReleasePojo();
						ruleReleasePojo.setModelIdLong(modelId);
						ruleReleasePojo.setBusinessModelIdLong(schemeContext.getMcSchemeNoticeBean().getTarBizModelId());
						RuleUtils.syncRuleReleaseBindTemplate(ruleReleasePojo, schemeContext.getNeedReleaseRuleIdLongList(), RequestContext.getOrCreate().getTraceId());
					} catch (Exception e) {
						errorMessageString = e.getMessage();
						log.error("erp_rule_release", e);
					}

				}

				// On release failure the dialog numbers every listed rule with its number, then
				// adds the error. Example: ids 11 and 12 give "1.<number of 11>", "2.<number of
				// 12>", a blank line and the message; an id not found in this model shows as null.
				if (StringUtils.isNotBlank(errorMessageString)) {

					DynamicObjectCollection ruleDynamicObjectCollection = QueryServiceHelper.query("eb_bizruleset", "id, number", new QFilter[]{
							new QFilter("model", "=", modelId),
							new QFilter("id", "in", schemeContext.getNeedReleaseRuleIdLongList()),
					});

					Map<Long, String> ruleIdAndNumberMap = ruleDynamicObjectCollection.stream().collect(Collectors.toMap(
							item -> item.getLong("id"),
							item -> item.getString("number")
					));

					List<String> messageStringList = new ArrayList<>(16);
					int orderInt = 1;
					for (Long ruleIdLong : schemeContext.getNeedReleaseRuleIdLongList()) {
						messageStringList.add(orderInt + "." + ruleIdAndNumberMap.get(ruleIdLong));
						orderInt++;
					}
					messageStringList.add("\n" + errorMessageString);

					String titleString = ResManager.loadKDString("规则发布失败", "ErpSchemeReceiveMainHelper_10", "epm-eb-formplugin");
					erpSchemeReceiveMainPlugin.getView().showMessage(titleString, String.join("\n", messageStringList), MessageTypes.Default);
				} else {
					erpSchemeReceiveMainPlugin.getView().showSuccessNotification(ResManager.loadKDString("接收成功。", "ErpSchemeReceiveMainHelper_5", "epm-eb-formplugin"));
				}

			} else {
				// Validation failed, so nothing was created and the caches are left untouched.
				erpSchemeReceiveMainPlugin.getView().showMessage(ResManager.loadKDString("接收失败，失败原因如下：", "ErpSchemeReceiveMainHelper_4", "epm-eb-formplugin"),
						String.join("\n", validateInfoList), MessageTypes.Default);
			}
		} finally {
			// Runs on every path; metric errors are swallowed so they cannot replace the receive
			// result or its exception.
			ErpCommonHelper.clearOldMapping(schemeContext);
			try {
				EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(), BizMetricsTypeEnum.ERP_SCHEME_RECEIVE,
						new BizMetricsLabel(String.valueOf(mcSchemeNoticeBean.getTarModelId()), null), metricsTimer.cost());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 第二次接收判断
	 * @param mcSchemeNoticeBean
	 * @return
	 */
	public static boolean secondReceiveBoolean(McSchemeNoticeBean mcSchemeNoticeBean) {
		// Returns true (blocked) when the in-memory status is not NULL or WAIT_CONFIRM, or when
		// the stored status has moved past them. A notice missing from the database is not
		// blocked.
		if (McSchemeNoticeStatusEnum.NULL.getCode().equals(mcSchemeNoticeBean.getStatus())
				|| McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(mcSchemeNoticeBean.getStatus())) {
			McSchemeNoticeBean dbMcSchemeNoticeBean = McSchemeNoticeService.getInstance().get(mcSchemeNoticeBean.getId());
			if(dbMcSchemeNoticeBean != null){
				return !(McSchemeNoticeStatusEnum.NULL.getCode().equals(dbMcSchemeNoticeBean.getStatus())
						|| McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(dbMcSchemeNoticeBean.getStatus()));
			}else {
				return false;
			}
		}
		return true;
	}

	/**
	 * 显示基础资料信息
	 * @param plugin
	 */
	public static void showBaseInfo(ErpSchemeReceiveMainPlugin plugin) {
		// Opens the notice as a read-only modal bill on "epbs_mc_scheme_notice", keyed by the
		// notice id.
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "epbs_mc_scheme_notice");
		openParameter.put("pkId", String.valueOf(plugin.getMcSchemeNoticeBean().getId()));
		BillShowParameter showParameter = (BillShowParameter) FormShowParameter.createFormShowParameter(openParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setHasRight(false);
		plugin.getView().showForm(showParameter);
	}

	/**
	 * 阻断单元测试备案模型
	 * @param modelId
	 */
	private static void checkUnitTestModel(Long modelId) {
		// Compares against one fixed model id and stops with a business exception on a match.
		if (IDUtils.equals(modelId, 2290135256311685120L)) {
			throw new KDBizException("this is a unitTestModel.");
		}
	}
}
