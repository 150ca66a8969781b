/*
 * Serves a regular-reporting front end with static lookups: the current user, a license check,
 * permitted models, enabled reporting tasks, period and entity members, dimension views, export
 * download links, an execution log on a task, and the login-page logo. The member lookups all end
 * in getJqMembers, which copies cache members into JqMember objects and drops ids in an exclusion
 * set. The download path runs from the public getDownloadParams through parseOrgIds to the private
 * getDownloadParams, which trims an RPA scheme to the chosen entities before asking
 * RpaExportService for URLs. The only state shared across calls is the logger; everything else
 * comes from the request context, the model cache or queries.
 */
package kd.epm.eb.formplugin.regularreport.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.regularreport.dao.EbReportingTaskDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.regularreport.enums.PeriodTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqMember;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqUserInfo;
import kd.epm.eb.formplugin.regularreport.helper.dto.Model;
import kd.epm.eb.formplugin.regularreport.helper.dto.ReportingTask;
import kd.epm.eb.formplugin.rpa.export.RpaExportService;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class ReportingTaskServiceHelper {

	private static final Log logger = LogFactory.getLog(ReportingTaskServiceHelper.class);

	/**
	 * 获取当前用户信息
	 *
	 * @return
	 */
	public static JqUserInfo getUser() {
		// The id comes from the request context, and only the first map of the returned user info
		// is read.
		List<Long> userIds = Collections.singletonList(RequestContext.get().getCurrUserId());
		List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
		// Returns null when no user info comes back, so callers must handle a null user.
		if (userInfoList != null && !userInfoList.isEmpty()) {
			JqUserInfo user = new JqUserInfo();
			user.setId(RequestContext.get().getCurrUserId());
			// String.valueOf turns a missing map value into the text "null" rather than a null
			// reference.
			user.setNumber(String.valueOf(userInfoList.get(0).get("number")));
			user.setName(String.valueOf(userInfoList.get(0).get("name")));
			user.setUserName(String.valueOf(userInfoList.get(0).get("username")));
			user.setLanguage(RequestContext.get().getLang().getLangTag());
			user.setDataCenterId(RequestContext.get().getAccountId());
			String avatar = String.valueOf(userInfoList.get(0).get("picturefield"));
			// A full image URL is built only when the picture value is non-empty.
			if (StringUtils.isNotEmpty(avatar)) {
				user.setAvatarUrl(UrlService.getImageFullUrl(avatar));
			}

			return user;
		}
		return null;
	}

	public static LicenseCheckResult checkLicense(ApplicationTypeEnum appType) {
		//获取用户信息
		Long userId = UserUtils.getUserId();
		// The license is checked for the fixed app "bgmd" and business object "eb_reporting_task"
		// for the current user, and the result is returned unchanged.
		LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("bgmd", "eb_reporting_task", userId);
		return result;
	}

	/**
	 * 获取含有监管报送权限的模型；
	 * 按“模型最后修改日期”降序排列
	 *
	 * @param appType
	 * @return
	 */
	public static List<Model> getModels(ApplicationTypeEnum appType) {
		//查看有管理权限的模型列表；
		Set<Long> adminModelIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
		//查看含有监管报送角色的模型
		Set<Long> modelIds = ModelUtil.getModelIdsWithPermItem("eb_regulatory_reporting", ApplicationTypeEnum.BGMD, "4730fc9f000019ae");
		// Only models carrying the reporting permission item are listed, so no such model means an
		// empty list; the admin set only decides each model's admin flag.
		if (modelIds == null || modelIds.isEmpty()) {
			return Lists.newArrayList();
		}

		QFBuilder qFilters = new QFBuilder();
		qFilters = new QFBuilder();
		// Limits the query to the model ids found above.
		qFilters.add(new QFilter("id", "in", modelIds));
		// Sorting by modifytime descending gives the newest-modified model first.
		DynamicObjectCollection dyModels = QueryServiceHelper.query("epm_model", "id,number,shownumber,name", qFilters.toArray(), "modifytime desc");
		List<Model> models = new ArrayList<>(dyModels.size());
		for (DynamicObject dyModel : dyModels) {
			Model model = new Model();
			model.setId(dyModel.getLong("id"));
			model.setNumber(dyModel.getString("number"));
			model.setShowNumber(dyModel.getString("shownumber"));
			model.setName(dyModel.getString("name"));
			// Admin is true only when the admin set exists and contains this model; a null admin
			// set marks every model as non-admin.
			model.setIsAdmin(adminModelIds != null && adminModelIds.contains(model.getId()));

			models.add(model);
		}
		return models;
	}

	/**
	 * 根据关键字获取相关的报告任务
	 *
	 * @param modelId
	 * @param number
	 * @param name
	 */
	public static List<ReportingTask> getReportingTasks(long modelId, String number, String name) {
		List<QFilter> qFilters = new ArrayList<>(3);
		// The three filters must all hold, so results are enabled tasks of this model.
		qFilters.add(new QFilter("model", "=", modelId));
		qFilters.add(new QFilter("enable", "=", "1"));
		// The number and name patterns are ORed, e.g. number "A" and name "B" match tasks whose
		// number contains A or whose name contains B.
		qFilters.add(new QFilter("number", "like", "%" + number + "%").or("name", "like", "%" + name + "%"));
		String selectFields = "id,number,name,periodtype,scheme.name, bizmodel.id, bizmodel.name";
		DynamicObjectCollection dyTasks = QueryServiceHelper.query("eb_reporting_task", selectFields, qFilters.toArray(new QFilter[]{}));

		List<ReportingTask> tasks = new ArrayList<>(dyTasks.size());
		for (DynamicObject dyTask : dyTasks) {
			ReportingTask task = new ReportingTask();
			task.setId(dyTask.getLong("id"));
			task.setNumber(dyTask.getString("number"));
			task.setName(dyTask.getString("name"));
			// The stored period type value is shown as its enum display name.
			task.setPeriodTypeName(PeriodTypeEnum.getNameByValue(dyTask.getString("periodtype")));
			task.setSchemeName(dyTask.getString("scheme.name"));
			task.setBizModelIdId(dyTask.getLong("bizmodel.id"));
			task.setBizModelIdName(dyTask.getString("bizmodel.name"));

			tasks.add(task);
		}

		return tasks;
	}

	public static List<JqMember> getPeriodMembers(long modelId) {
		// Members come from the cached budget period dimension of the model.
		Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
		Collection<Member> nodes = dimension.getAllMembers();

		Set<Long> noPermMemberIds = Sets.newHashSet();
		// The member the dimension returns for its own number, with 0L as first argument, is
		// excluded from the list.
		noPermMemberIds.add(dimension.getMember(0L, SysDimensionEnum.BudgetPeriod.getNumber()).getId());

		List<JqMember> periodMembers = getJqMembers(nodes, noPermMemberIds);
		return periodMembers;
	}

	public static List<JqMember> getOrgMembers(long modelId, long viewId) {
		// getJqMembers skips the members not in the readable ids returned here, along with the
		// view's root members added below. A null result skips no member for permission.
		Set<Long> readPermMemberIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, viewId, viewId, false);
		Set<Long> noPermMemberIds = Sets.newHashSet();

		Dimension entityDim = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
		List<Member> nodes = entityDim.getView(viewId).getAllMembers();
		// Members outside the readable set are marked for exclusion; the view's members are all
		// checked one by one.
		if (readPermMemberIds != null) {
			for (Member node : nodes) {
				if (!readPermMemberIds.contains(node.getId())) {
					noPermMemberIds.add(node.getId());
				}
			}
		}

		// Roots are excluded whether or not they are readable, so only members below the roots are
		// returned.
		List<Member> roots = entityDim.getView(viewId).getRootMember();
		if (roots != null) {
			for (Member root : roots) {
				noPermMemberIds.add(root.getId());
			}
		}
		return getJqMembers(nodes, noPermMemberIds);
	}

	public static List<JqMember> getViews(long modelId, long taskId, String dimNumber) {
		// An empty list is returned when the model, task or dimension number is missing.
		if (IDUtils.isNull(modelId) || StringUtils.isEmpty(dimNumber) || IDUtils.isNull(taskId)) {
			return Lists.newArrayList();
		}

		// Only the bizmodel.id field of the task is loaded, since it is the only value needed
		// here.
		DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(taskId, "eb_reporting_task", "bizmodel.id");
		if (task == null) {
			return Lists.newArrayList();
		}

		// 查询方案关联的财务模型
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// 获取视图分组下的全部视图id
		Map<String, List<Long>> viewGroupViews = modelCacheHelper.getViewGroupViewsByBusModel(task.getLong("bizmodel.id"));

		// This id is used below to pick out the default view among the query results.
		Long defalutViewId = modelCacheHelper.getViewByBusModelAndDimNumber(task.getLong("bizmodel.id"), dimNumber);
		// 查询视图dy

		QFilter filter = new QFilter("id", "in", viewGroupViews.get(dimNumber));
		DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,number,name,longnumber,parent,isleaf,level", filter.toArray());

		List<JqMember> cslSchemes = new ArrayList<>(views.size());

		JqMember defultView = null;
		for (DynamicObject view : views) {
			JqMember member = new JqMember();
			member.setId(view.getLong("id"));
			// The default view is remembered while building the list so it can be moved
			// afterwards.
			if (IDUtils.isNotNull(defalutViewId) && member.getId() == defalutViewId) {
				defultView = member;
			}

			member.setNumber(view.getString("number"));
			member.setName(view.getString("name"));
			member.setLongNumber(view.getString("longnumber"));
			member.setLevel(view.getInt("level"));
			member.setIsLeaf(view.getBoolean("isleaf"));
			member.setParentId(view.getLong("parent"));
			// Every view gets display sequence 1, so apart from the default its position follows
			// the query order.
			member.setDseq(1);
			cslSchemes.add(member);
		}

		// Moving the default view to index 0 puts it first in the returned list.
		if (defultView != null && views.size() > 0) {// 把默认排在第一位
			cslSchemes.remove(defultView);
			cslSchemes.add(0, defultView);
		}

		return cslSchemes;
	}

	/**
	 * Copies cache members into JqMember objects in the order the collection yields them.
	 */
	private static List<JqMember> getJqMembers(Collection<Member> nodes, Set<Long> noPermMemberIds) {
		List<JqMember> members = new ArrayList<>(nodes.size());
		for (Member node : nodes) {
			// A null exclusion set keeps every member.
			if (noPermMemberIds != null && noPermMemberIds.contains(node.getId())) {
				continue;
			}
			JqMember member = new JqMember();
			member.setId(node.getId());
			member.setNumber(node.getNumber());
			member.setName(node.getName());
			member.setLongNumber(node.getLongNumber());
			member.setLevel(node.getLevel());
			member.setIsLeaf(node.isLeaf());
			// A missing parent id is sent as 0.
			member.setParentId(node.getParentId() == null ? 0 : node.getParentId());
			member.setDseq(node.getSeq());

			members.add(member);
		}
		return members;
	}

	/**
	 * 获取报送报告的下载链接列表
	 *
	 * @param modelId
	 * @param taskId
	 * @param yearId
	 * @param periodId
	 * @param orgs
	 * @param isDownloadReportData
	 * @param isDownloadCheckResult
	 * @param isDownloadReportDoc
	 * @param formulaSchemeName
	 * @return
	 */
	public static List<JqDownloadParam> getDownloadParams(long modelId, long taskId, long yearId, long periodId, Map<Long, RangeEnum> orgs, boolean isDownloadReportData,
														  boolean isDownloadCheckResult, boolean isDownloadReportDoc, String formulaSchemeName) {
		// An empty list is returned when the model, task or period id is missing or no
		// organisation is given.
		if (IDUtils.isNull(modelId) || IDUtils.isNull(taskId) || IDUtils.isNull(periodId) || orgs == null || orgs.isEmpty()) {
			return Lists.newArrayList();
		}

		DynamicObject task = EbReportingTaskDao.getInstance().loadSingle(taskId);
		// The task must exist and have enable "1"; otherwise a localized business exception stops
		// the download.
		if (task == null || !"1".equals(task.getString("enable"))) {
			throw new KDBizException(ResManager.loadKDString("该报送任务已不存在或被禁用。", "ReportingTaskServiceHelper_2", "epm-eb-formplugin", new Object[0]));
		}

		// Passing false makes parseOrgIds resolve each organisation in any view of the task's
		// business model.
		Set<Long> orgIds = parseOrgIds(modelId, task.getLong("bizmodel.id"), orgs, false);
		return getDownloadParams(periodId, task, orgIds);
	}

	public static List<JqMember> getMembersByScope(long modelId, long viewid, Map<Long, RangeEnum> orgs) {
		if (IDUtils.isNull(modelId) || IDUtils.isNull(viewid) || orgs == null || orgs.isEmpty()) {
			return Lists.newArrayList();
		}

		// Passing true makes parseOrgIds resolve organisations inside the given view, with viewid
		// in the bizmodelid slot.
		Set<Long> orgIds = parseOrgIds(modelId, viewid, orgs, true);
		Collection<Member> members = new ArrayList<>(16);
		if (orgIds != null) {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			for (Long orgId : orgIds) {
				// Each expanded id is looked up again in the view, and ids with no member there
				// are skipped.
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewid, orgId);
				if (member != null) {
					members.add(member);
				}
			}
		}
		// A null exclusion set keeps every member that was resolved.
		return getJqMembers(members, null);
	}

	/**
	 * Expands each selected organisation into a set of ids. The map key is the member id and the
	 * RangeEnum index picks the range fetched by the member's number. Because results go into one
	 * set, overlapping ranges, such as two organisations that share children, add each id once.
	 */
	private static Set<Long> parseOrgIds(long modelId, long bizmodelid, Map<Long, RangeEnum> orgs, boolean isView) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

		Set<Long> orgIds = Sets.newHashSet();
		for (Map.Entry<Long, RangeEnum> entry : orgs.entrySet()) {
			Member member = null;
			if (isView) {
				// With isView the bizmodelid argument is used as a view id; otherwise the member
				// is searched across any view of the business model.
				member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), bizmodelid, entry.getKey());
			} else {
				member = modelCacheHelper.getMemberByAnyView(bizmodelid, SysDimensionEnum.Entity.getNumber(), entry.getKey());
			}
			// Keys that resolve to no member add nothing.
			if (member != null) {
				List<Member> members = null;
				if (isView) {
					members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), bizmodelid, member.getNumber(), entry.getValue().getIndex());
				} else {
					members = modelCacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), bizmodelid, member.getNumber(), entry.getValue().getIndex());
				}
				if (members != null) {
					members.forEach(m -> orgIds.add(m.getId()));
				}
			}
		}
		return orgIds;
	}

	private static List<JqDownloadParam> getDownloadParams(long periodId, DynamicObject task, Set<Long> orgIds) {
		//生成scheme对象
		DynamicObject rpaScheme = RpaSchemeDao.getInstance().createRpaSchemeDy(task, BusinessDataServiceHelper.loadSingle(periodId, SysDimensionEnum.BudgetPeriod.getMemberTreemodel()));
		DynamicObjectCollection reportentry = rpaScheme.getDynamicObjectCollection("entryentity");
		if (reportentry != null) {
			Iterator<DynamicObject> iterator = reportentry.iterator();
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				// Entry rows whose entity is not among the selected organisation ids are removed
				// through the iterator while iterating.
				if (!orgIds.contains(dynamicObject.getLong("entity.id"))) {
					iterator.remove();
				}
			}
		}

		// When no rows remain, an empty list is returned and no export is requested.
		if (reportentry == null || reportentry.isEmpty()) {
			return Lists.newArrayList();
		}

		// The trimmed scheme is handed to the export service, whose URLs become the result.
		return RpaExportService.getInstance().getExportUrl(rpaScheme);
	}

	public static void addTaskLog(long taskId) {
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "eb_reporting_task");
		// A task that cannot be loaded is ignored and no log is written.
		if (task == null) {
			return;
		}

		// The current user and the current time overwrite the previous executor and execution time
		// before saving.
		task.set("executor", RequestContext.get().getCurrUserId());
		task.set("executiontime", TimeServiceHelper.now());

		SaveServiceHelper.save(new DynamicObject[]{task});
	}

	/**
	 * 获取登录配置中左上角Logo图片的地址
	 *
	 * @return
	 */
	public static String getLeftTopLogoImg() {
		try {
			// The tenant login config is read first when enabled; the fallback below is used when
			// it yields no data.
			boolean isEnableLoginConfig = LoginConfigUtils.isEnableLoginConfig();
			String configData = null;
			String key = "_tenant_login_config_values_";
			if (isEnableLoginConfig) {
				IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
				BasLoginConfigParam basLoginConfigParam = wrapperData(key, null);
				BasLoginConfigParam loginConfigParam = basLoginConfigService.get(basLoginConfigParam);
				configData = loginConfigParam.getValue();
			}
			if (StringUtils.isEmpty(configData)) {
				// The same key is read through LoginMCServiceUtil when the tenant config gave
				// nothing.
				configData = LoginMCServiceUtil.getMcData(key);
			}

			// An empty string is returned when neither source has data.
			if (!StringUtils.isNotEmpty(configData)) {
				return "";
			}

			// The config is JSON parsed into a map, and its "lefttoplogoimg" entry is turned into
			// a full image URL.
			Map<String, String> dataMap = SerializationUtils.fromJsonString(configData, Map.class);
			String logoImg = dataMap.get("lefttoplogoimg");
			return UrlService.getImageFullUrl(logoImg);
		} catch (Exception ex) {
			// Any failure while reading or parsing is only logged, and the method falls through to
			// return an empty string.
			logger.error(ex);
		}
		return "";
	}

	/**
	 * 封装登录配置参数
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	private static BasLoginConfigParam wrapperData(String key, String value) {
		// Builds the query parameter for the login config service with sync flag "0" and locale
		// "zh_CN".
		BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
		basLoginConfigParam.setIsSynCommon("0");
		basLoginConfigParam.setLocaleid("zh_CN");
		basLoginConfigParam.setKey(key);
		// The value is set only when non-empty; getLeftTopLogoImg passes null, so only the key is
		// sent.
		if (StringUtils.isNotEmpty(value)) {
			basLoginConfigParam.setValue(value);
		}
		return basLoginConfigParam;
	}
}
