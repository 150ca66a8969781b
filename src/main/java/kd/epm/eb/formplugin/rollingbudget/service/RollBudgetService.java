/*
 * Runs rolling-budget initialization for one model. It loads the requested roll schemes and turns
 * each one into a RollInitObject that holds source and target data type, version, audit trail and
 * period members, then hands it to a thread pool. The worker resolves the datasets, checks data
 * locks and can blank the target data type first. It then copies actual-data and roll-source
 * values into the target with OLAP compute commands, working through pages of entities and
 * accounts. Progress goes to a cache key and to an eb_rollinitrecord row, which also carries user
 * cancellation back, and the scheme's init status ends as "1" or "2".
 */
package kd.epm.eb.formplugin.rollingbudget.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.formplugin.rollingbudget.EbRollInitV2Plugin;
import kd.epm.eb.formplugin.rollingbudget.RollInitObject;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;

import org.jetbrains.annotations.NotNull;

/**
* module:         滚动方案执行  
* 
*/
public class RollBudgetService {
	
    private static Log log = LogFactory.getLog(RollBudgetService.class);
	
	/**
	 * Set once in the constructor and read by almost every method, including on the worker thread,
	 * for the model id, custom dimension ranges, audit-trail selections, init type and business
	 * model.
	 */
	private RollBudgetRequest rollBudgetRequest;
	
	/**
	 * Parameter names read in rollBudget for the entity and account page sizes that splitList uses
	 * in execute.
	 */
	private static final String ROLL_ORG_SIZE = "ROLL_ORG_SIZE";
	
	private static final String ROLL_ACCOUNT_SIZE = "ROLL_ACCOUNT_SIZE";

    /**
     * Entity page size for compute commands. It is static, so each rollBudget call reloads it for
     * every instance, and a worker that is already running sees the new value on its next page
     * split. It stays 10 until the first load.
     */
    private static int ORGUNIT_MEMBERNUM=10;
    /**
     * Account page size. Together with the entity size it bounds one command: with 10 entities and
     * 20 accounts, a command filters at most 10 entities against 20 accounts.
     */
    private static int ACCOUNT_MEMBERNUM=20;
    
    /**
     * Loaded from OPEN_ROLL_LOG. When true, clear and compute commands and the skipped-computation
     * warning are written to the log in full.
     */
    private static boolean openLog=false;
    
    /**
     * Init status written to t_eb_rollconfig after every dataset has been copied.
     */
    private static final String CONFIG_SUCCESS = "1";
    
    /**
     * Init status written when the run fails or is stopped by a lock. getPeriodMap also compares
     * the request's init type with it and then leaves the roll periods empty.
     */
    private static final String CONFIG_FAIL = "2";
    
	
	public RollBudgetService(RollBudgetRequest rollBudgetRequest){
		this.rollBudgetRequest = rollBudgetRequest;
	}
	
	/**
	 * Queries eb_rollconfig ids that match the model and the scheme numbers and returns true at
	 * once when none match. Otherwise it reloads the page-size and logging parameters, then for
	 * each loaded scheme builds the roll object, dispatches it to its own pool and records member
	 * references. It always returns true; the outcome of the asynchronous copy shows only in the
	 * execution record and the init status. The metric measures the time to dispatch, because the
	 * copies run on their own threads.
	 */
	public boolean rollBudget() {
        MetricsTimer stats = new MetricsTimer();
        QFilter qFilter =new QFilter("model", "=", rollBudgetRequest.getModelId()).and("number", "in", rollBudgetRequest.getSchemeNumbers());
		//根据编码查询方案
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_rollconfig", "id", qFilter.toArray());
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return true;
		}
        // Loaded after the empty check, so a call that matches no scheme leaves the static sizes
        // as they were.
        ORGUNIT_MEMBERNUM=BgParamUtils.loadIntParam(ROLL_ORG_SIZE, 10, 1, 100);
        ACCOUNT_MEMBERNUM=BgParamUtils.loadIntParam(ROLL_ACCOUNT_SIZE, 20, 1, 100);
        openLog=BgParamUtils.loadBooleanParam("OPEN_ROLL_LOG");
		List<Long> schemeIds = dynamicObjects.stream().map(x->x.getLong("id")).collect(Collectors.toList());
		//加载方案完整数据
		DynamicObject[] schemeArry=(DynamicObject[]) BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]), BusinessDataServiceHelper.newDynamicObject("eb_rollconfig").getDataEntityType());
        for (DynamicObject schemeDoc : schemeArry) {
			//创建滚动对象
			RollInitObject rollInitObject=createRollInitObject(schemeDoc);
			//启动线程池执行copy
			beginExecute(rollInitObject,rollBudgetRequest.getHasData(),schemeDoc);
            // Runs on the caller thread right after dispatch, so the references may be saved while
            // the copy is still running. get(0) takes the single target data type member that
            // createRollInitObject adds.
            addDimMemberQuotes(schemeDoc.getString("id"), rollInitObject.getTarDataType().getMembers().get(0));
		}
        // Failures in metrics reporting are swallowed so they cannot change the result.
        try {
            EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(),
                    BizMetricsTypeEnum.ROLL_BUDGET,
                    new BizMetricsLabel(String.valueOf(rollBudgetRequest.getModelId()), null),
                    stats.cost());
        } catch (Exception ignore){
        }
		return true;
	}

    /**
     * Records which DataType and AuditTrail members this roll config uses. It sends MemberQuoteDao
     * entries tagged RollInit with the config id to the MemberQuoteService save call. An empty
     * config id returns before anything is saved, and when no quote is collected no call is made.
     */
    private void addDimMemberQuotes(String rollConfigId, Member tarDataType) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
        Long modelId = modelCacheHelper.getModelobj().getId();
        if (StringUtils.isEmpty(rollConfigId)) {
            return;
        }
        Long quoteId = Long.valueOf(rollConfigId);
        List<MemberQuoteDao> quotes = new LinkedList<>();
        if (tarDataType != null) {
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber());
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                    tarDataType.getId(), MemberQuoteResourceEnum.RollInit, quoteId));
        }
        // 审计跟踪
        Set<Long> auditTrailSet = null;
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());
        // With neither audit-trail selection given, every enabled, non-disabled member deeper than
        // level 1 is quoted. An empty member list is treated as an incomplete page selection and
        // throws.
        if (CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
            List<kd.epm.eb.common.cache.impl.Member> members= modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。","EbRollInitV2Plugin_3","epm-eb-formplugin",new Object[0]));
            }
            auditTrailSet = members.stream().filter(x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable()).map(x -> x.getId()).collect(Collectors.toSet());
        } else {
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L,
                    rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(),0L,
                    rollBudgetRequest.getTarAuditTrailNumbers());
            // The quoted set is the union of source and target members without the level or leaf
            // filter used elsewhere. If only one side resolves to members, auditTrailSet stays
            // null and no audit-trail quote is added.
            if (!CollectionUtils.isEmpty(srcMembers) && !CollectionUtils.isEmpty(tarMembers)) {
                auditTrailSet = srcMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
                auditTrailSet.addAll(tarMembers.stream().map(x -> x.getId()).collect(Collectors.toSet()));
            }
        }
        if (CollectionUtils.isNotEmpty(auditTrailSet)) {
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                    auditTrailSet, MemberQuoteResourceEnum.RollInit, quoteId));
        }
        if (quotes.size()>0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                    new Object[]{ quotes});
        }
    }

    /**
	 * 创建对象
	 * @return
	 */
	protected RollInitObject createRollInitObject(DynamicObject schemeDoc) {
		
		// Every side is built as a one-member Dimension. The source data type and version come
		// from the scheme, RollBudgetServiceHelper picks the target data type from the start
		// period number and the requested target number, and the target version is the scheme's
		// rollversion.
		DynamicObject srcDataTypeObj = schemeDoc.getDynamicObject("datatype");
		//目标预算数据类型根据规则设置
		DynamicObject tarDataTypeObj = 
				RollBudgetServiceHelper.getInstance().getDataType(rollBudgetRequest.getModelId(), schemeDoc.getDynamicObject("startdate").getString("number"),
						rollBudgetRequest.getTarDataTypeNumber());
		DynamicObject srcVersionObj = schemeDoc.getDynamicObject("version");
		//需要自己指定
		DynamicObject tarVersionObj = schemeDoc.getDynamicObject("rollversion");
		DynamicObject beginPeriod = schemeDoc.getDynamicObject("startdate");
		
		DynamicObject actualVersionObj = schemeDoc.getDynamicObject("actversion");
		
		// Stored below as the roll type. execute and cleanOlapData take the dataset-wide path with
		// actual data only when it equals "1".
		String basisType=schemeDoc.getString("basistype");
		//查找编码为Actual的实际数据类型
		QFilter qf = new QFilter("model","=",rollBudgetRequest.getModelId());
		QFilter qf1 = new QFilter("number","=","Actual");
		// The member numbered "Actual" is the source data type of the actual-data copy. Failing
		// here stops the scheme before a thread, a log record or any data change exists.
		DynamicObject actualDatatypeObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id,number",new QFilter[] {qf,qf1});
		if(actualDatatypeObj==null) {
			throw new KDBizException(ResManager.loadKDString("体系中不存在编码为“Actual”的数据类型成员。","EbRollInitV2Plugin_8","epm-eb-formplugin",new Object[]{}));
		}
		
		// rollComputingData writes these as "dimension@member" terms, so both the dimension number
		// and the member number must be set on each side.
		kd.epm.eb.common.model.Dimension srcDataType = new kd.epm.eb.common.model.Dimension();
        srcDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        srcDataType.getMembers().add(new kd.epm.eb.common.model.Member(srcDataTypeObj.getLong("id"), null, srcDataTypeObj.getString("number")));
		
        kd.epm.eb.common.model.Dimension tarDataType = new kd.epm.eb.common.model.Dimension();
        tarDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        tarDataType.getMembers().add(new kd.epm.eb.common.model.Member(tarDataTypeObj.getLong("id"), null, tarDataTypeObj.getString("number")));
        
        kd.epm.eb.common.model.Dimension srcVersion = new kd.epm.eb.common.model.Dimension();
        srcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        srcVersion.getMembers().add(new kd.epm.eb.common.model.Member(srcVersionObj.getLong("id"), null, srcVersionObj.getString("number")));
        
        kd.epm.eb.common.model.Dimension tarVersion = new kd.epm.eb.common.model.Dimension();
        tarVersion.setNumber(SysDimensionEnum.Version.getNumber());
        tarVersion.getMembers().add(new kd.epm.eb.common.model.Member(tarVersionObj.getLong("id"), null, tarVersionObj.getString("number")));
        
        kd.epm.eb.common.model.Dimension srcAT = new kd.epm.eb.common.model.Dimension();
        srcAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        kd.epm.eb.common.model.Dimension tarAT = new kd.epm.eb.common.model.Dimension();
        tarAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        // 初始化源和目标审计跟踪
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
        // Without a page selection, both sides get the same filtered set. rollComputingData then
        // filters on those members instead of remapping them, or maps a single member onto itself.
        if (CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
            List<kd.epm.eb.common.cache.impl.Member> members= modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。","EbRollInitV2Plugin_3","epm-eb-formplugin",new Object[0]));
            }
            Set<kd.epm.eb.common.model.Member> srcMembers = members.stream().filter(
                    x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable()).map(x -> new kd.epm.eb.common.model.Member(x.getId(), null,
                    x.getNumber())).collect(Collectors.toSet());
            srcAT.getMembers().addAll(srcMembers);
            tarAT.getMembers().addAll(srcMembers);
        } else {
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L,
                    rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(),0L,
                    rollBudgetRequest.getTarAuditTrailNumbers());
            // Source members may be non-leaf, but target members must be leaves. If either side
            // resolves to nothing, both audit-trail dimensions stay empty and rollComputingData
            // adds no audit-trail term or filter.
            if (!CollectionUtils.isEmpty(srcMembers) && !CollectionUtils.isEmpty(tarMembers)) {
                Set<kd.epm.eb.common.model.Member> srcMembersFinal = srcMembers.stream().filter(
                        x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable()).map(x -> new kd.epm.eb.common.model.Member(x.getId(), null,
                        x.getNumber())).collect(Collectors.toSet());
                Set<kd.epm.eb.common.model.Member> tatMembersFinal = tarMembers.stream().filter(
                        x -> x.getLevel() > 1 && x.isLeaf() && x.isEnable() && !x.isDisable()).map(x -> new kd.epm.eb.common.model.Member(x.getId(),
                        null, x.getNumber())).collect(Collectors.toSet());
                srcAT.getMembers().addAll(srcMembersFinal);
                tarAT.getMembers().addAll(tatMembersFinal);
            }
        }

		//参考数获取（起始期间）
        //prePeriods是参考期间
        //期间维度,需要获取期间设置的参数		
		Map<String, List<Member>> periodMap = getPeriodMap(beginPeriod, rollBudgetRequest.getInitType());
		List<Member> nextPeriods = periodMap.get("next");
		kd.epm.eb.common.model.Dimension srcPeriod = new kd.epm.eb.common.model.Dimension();
        srcPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPeriod.getMembers().addAll(nextPeriods);
        
        kd.epm.eb.common.model.Dimension tarPeriod = new kd.epm.eb.common.model.Dimension();
        tarPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPeriod.getMembers().addAll(nextPeriods);
		
        //创建rollObject对象
        RollInitObject rollInitObject=new RollInitObject(srcDataType, tarDataType, srcVersion, 
				tarVersion, srcAT, tarAT, srcPeriod, tarPeriod);
		
		
		//实际数据的数据类型、版本和期间
        kd.epm.eb.common.model.Dimension acSrcDT = new kd.epm.eb.common.model.Dimension();
        acSrcDT.setNumber(SysDimensionEnum.DataType.getNumber());
        acSrcDT.getMembers().add(new kd.epm.eb.common.model.Member(actualDatatypeObj.getLong("id"), null, actualDatatypeObj.getString("number")));
        kd.epm.eb.common.model.Dimension acSrcVersion = new kd.epm.eb.common.model.Dimension();
        acSrcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        acSrcVersion.getMembers().add(new kd.epm.eb.common.model.Member(actualVersionObj.getLong("id"), null, actualVersionObj.getString("number")));
		
		// Pre periods drive the actual-data copy. execute also puts them in the lock scope, and
		// cleanOlapData adds them to the cleared range.
		List<Member> prePeriods = periodMap.get("pre");
		kd.epm.eb.common.model.Dimension srcPrePeriod = new kd.epm.eb.common.model.Dimension();
        srcPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPrePeriod.getMembers().addAll(prePeriods);
        
        kd.epm.eb.common.model.Dimension tarPrePeriod = new kd.epm.eb.common.model.Dimension();
        tarPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPrePeriod.getMembers().addAll(prePeriods);
        rollInitObject.setActualSrcDataType(acSrcDT);
        rollInitObject.setActualSrcVersion(acSrcVersion);
        rollInitObject.setActualSrcPeriod(srcPrePeriod);
        rollInitObject.setActualTarPeriod(tarPrePeriod);
		
        
        //以滚动源为基础设置类型0，以实际数据为基础设置类型1.
        rollInitObject.setRollType(basisType);
        //目标期间，当初始化类型为纯占位时目标期间特殊设置
        rollInitObject.setIntiType(rollBudgetRequest.getInitType());
		return rollInitObject;
	}

	/**
	 * 获取起始期间之前的参考期间(pre)和滚动期间(next)
	 * @param beginPeriod
	 * @return
	 */
    protected Map<String, List<Member>> getPeriodMap(@NotNull DynamicObject beginPeriod,String initType) {
        //key是pre、next
        Map<String, List<Member>> map = new LinkedHashMap<>(16);
		
        long modelId = rollBudgetRequest.getModelId();
        // Reloads the start period for its number, longnumber and level. Both period lists are
        // limited to that level, so a month start yields only months, for example.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(beginPeriod.getPkValue(),
                SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number, longnumber, level");
        
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。","EbRollInitV2Plugin_24","epm-eb-formplugin",new Object[]{}));
		}
		
        // A number "X.Y" gives the prefix "X", so the default lookup only considers periods whose
        // numbers begin with X. split yields an empty array only for a number made entirely of
        // dots, which is rejected like a missing period.
        String[] currPeriodNum = period.getString("number").split("\\.");
        if (currPeriodNum == null || currPeriodNum.length == 0) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在。","EbRollInitV2Plugin_24","epm-eb-formplugin",new Object[]{}));
        }
		
        Set<String> userPeriods = null;
		// A non-null custom BudgetPeriod range replaces the default 12-period windows entirely.
		if ((rollBudgetRequest.getCustomDimRange() != null)
				&& (rollBudgetRequest.getCustomDimRange().get(SysDimensionEnum.BudgetPeriod.getNumber()) != null)) {
            userPeriods = new HashSet<>(
					rollBudgetRequest.getCustomDimRange().get(SysDimensionEnum.BudgetPeriod.getNumber()));
        }
		
        List<Member> prePeriods = new ArrayList<>(16);
        List<Member> nextPeriods = new ArrayList<>(16);
		
        // Only custom periods on the start period's level are kept, sorted by longnumber, with no
        // size limit. No match does not throw: "next" can be empty, and execute then skips every
        // map that has no periods.
        if ((userPeriods != null) && !userPeriods.isEmpty()) {
            // 用户自定义期间范围：用起始期间判定 pre/next，起始期间自身归入 next
            QFBuilder ub = new QFBuilder();
            ub.add(new QFilter("model", "=", modelId));
            ub.add(new QFilter("level", "=", beginPeriod.getInt("level")));
            ub.add(new QFilter("number", "in", userPeriods));
            DynamicObjectCollection ups = QueryServiceHelper.query("epm_bperiodmembertree", "id,number,longnumber",
                    ub.toArrays(), "longnumber");
            String startLong = period.getString("longnumber");
            if (ups != null) {
                for (DynamicObject d : ups) {
					Member m = new Member(d.getLong("id"), null, d.getString("number"));
					// 与起始期间 longnumber 字典序比较，严格小于 start 入 pre，其余（含起始期间自身）入 next
                    if (d.getString("longnumber").compareTo(startLong) < 0) {
						prePeriods.add(m);
					} else {
						nextPeriods.add(m);
					}
				}
			}
        } else {
            // Default windows hold up to 12 periods before the start, nearest first because of the
            // descending order, and up to 12 periods from the start onward in ascending order. An
            // empty pre list is allowed, but an empty next list throws below.
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
            builder.add(new QFilter("number", "like", currPeriodNum[0] + '%'));
            builder.add(new QFilter("longnumber", "<", period.getString("longnumber")));
            DynamicObjectCollection pre = QueryServiceHelper.query("epm_bperiodmembertree", "id,number",
                    builder.toArrays(), "longnumber desc", 12);
            if (pre != null) {
                for (DynamicObject dynamicObject : pre) {
                    prePeriods.add(new Member(dynamicObject.getLong("id"), null,
                            dynamicObject.getString("number")));
                }
            }
			
            // The builder is reused, so it must be cleared. Otherwise both the "<" and the ">="
            // longnumber filters would apply and nothing could match.
            builder.clear();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
            builder.add(new QFilter("number", "like", currPeriodNum[0] + '%'));
            builder.add(new QFilter("longnumber", ">=", period.getString("longnumber")));
            DynamicObjectCollection next = QueryServiceHelper.query("epm_bperiodmembertree", "id,number",
                    builder.toArrays(), "longnumber", 12);
            if (next == null || next.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("期间不存在","EbRollInitV2Plugin_5","epm-eb-formplugin",new Object[]{}));
            }
            for (DynamicObject dynamicObject : next) {
                nextPeriods.add(new Member(dynamicObject.getLong("id"), null,
                        dynamicObject.getString("number")));
            }
        }
        // Pre is stored in every case, so the actual-data copy still runs when the roll periods
        // are emptied.
        map.put("pre", prePeriods);
        // 当初始化类型为纯占位时，next为空
        if(CONFIG_FAIL.equals(initType)) {
        	map.put("next", new ArrayList<>(16));
        } else {
        	map.put("next", nextPeriods);
        }
		
		return map;
	}

	/**
	 * 开始滚动数据
	 * 
	 * @param rollInitObject
	 */
	private void beginExecute(RollInitObject rollInitObject,boolean hasData,DynamicObject schemeDoc) {

        // Read on the calling thread and passed in, because runExecute must set it on the worker
        // thread's own request context.
        String loginIP = RequestContext.getOrCreate().getLoginIP();
		// Each scheme gets a fresh pool. shutdown right after execute lets the one task finish but
		// accepts no others, so the pool's threads end once the copy completes, and rollBudget
		// does not wait for it.
		ExecutorService es = getExecutorService();
        es.execute(() -> runExecute(rollInitObject, hasData, schemeDoc, loginIP));
		es.shutdown();
	}

    /**
     * Core size 2, maximum of processors plus one, a 50-second keep-alive and an unbounded queue.
     * It is protected so a subclass can supply a different executor.
     */
    protected ExecutorService getExecutorService() {
        return new EBThreadPoolExecutor(2,
    			Runtime.getRuntime().availableProcessors() + 1, 50L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
	 * 线程池
	 * @param rollInitObject
	 * @param hasData //是否先清除目标数据
	 */
    protected void runExecute(RollInitObject rollInitObject, boolean hasData, DynamicObject schemeDoc, String loginIP) {

		// The worker first sets the login IP, the scheme number as OLAP trace info and a
		// RollBudget save-data context, so the OLAP writes made by execute carry them. Any
		// exception that leaves execute is written to the record as FAILED with status "2" and is
		// logged, not rethrown, since no caller waits on the pool.
		try {

            RequestContext.getOrCreate().setLoginIP(loginIP);
            OlapTraceServiceHelper.setTraceOpInfo(schemeDoc.getString("number"));
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.RollBudget));

            execute(rollInitObject, hasData, schemeDoc);
			
		} catch (Exception e) {

            saveExecuteLog(rollInitObject, ThrowableHelper.getMessage(e), CopyDataEnum.FAILED.getIndex(),
                    schemeDoc.getString("id"));
            //更新策略启动状态为不可用
            updateInitStatus(CONFIG_FAIL, schemeDoc.getString("id"));
            log.error("--execute-fail--" + e.getMessage(), e);
		}
	}

    /**
     * 执行具体的逻辑
     * @param rollInitObject
     */
    protected void execute(@NotNull RollInitObject rollInitObject, boolean hasData, DynamicObject schemeDoc) {

        // The steps run in order: resolve and filter datasets, create the log record, check locks,
        // clear target data when hasData, then copy dataset by dataset. Every early return leaves
        // the record and the status as the last write set them.
        long modelId = rollBudgetRequest.getModelId();
        String rollBudgetId = schemeDoc.getString("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		//初始化数据集合
        Long[] datasetIds;

        Map<Long, List<String>> datasetAndTempMap = null;
		// Roll type "1" takes every dataset of the requested business model when bizModelId is
		// positive, and otherwise every dataset of the model. Other types take the datasets of the
		// scheme's templates and keep the map for the per-dataset check below.
		if("1".equals(rollInitObject.getRollType())){
            //自行查找获取需要滚动的数据集合
            Long bizModelId = rollBudgetRequest.getBizModelId();
            if (bizModelId != null && bizModelId > 0) {
                datasetIds = queryDatasetIdsByBizModel(modelId, bizModelId);
            } else {
                datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
            }
		}else{
			//初始化数据集合，根据模板维度初始化需要滚动的数据
            datasetAndTempMap = getDatasetAndTempMap(schemeDoc);
            datasetIds = datasetAndTempMap.keySet().toArray(new Long[datasetAndTempMap.size()]);
		}
        // 业务模型过滤，应用场景为预算的才会产生滚动
        datasetIds = filterDatasetIds(modelId, datasetIds);
        if (datasetIds == null || datasetIds.length == 0) {
            return;
        }
        // 打印日志
        rollInitObject.setLogRecordId(0L);
		Long recordId = saveExecuteLog(rollInitObject, "0%", 
				CopyDataEnum.EXECUTING.getIndex(),rollBudgetId);
		if (recordId.longValue() == -1L) {
			return;
		}

        // Datasets that are absent from this map, because no business model of this model owns
        // them, get no lock check.
        Map<Long, Long> dateSetIdWithBusinessModelId = getDateSetIdWithBusinessModelId(datasetIds, modelId);
        // 前期间标准编码用于判断期间锁定
        kd.epm.eb.common.model.Dimension tarPeriod = rollInitObject.getTarPeriod();
        // These target period numbers (roll plus actual) are always in the lock scope for periods,
        // as cleanOlapData clears both.
        Set<String> preid = new HashSet<>(16);
        List<kd.epm.eb.common.model.Member> members1 = tarPeriod.getMembers();
        if (CollectionUtils.isNotEmpty(members1)) {
            preid.addAll(members1.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
        }
        kd.epm.eb.common.model.Dimension actualTarPeriod = rollInitObject.getActualTarPeriod();
        List<kd.epm.eb.common.model.Member> members2 = actualTarPeriod.getMembers();
        if (CollectionUtils.isNotEmpty(members2)) {
            preid.addAll(members2.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
        }
        if (dateSetIdWithBusinessModelId != null && !dateSetIdWithBusinessModelId.isEmpty()) {
            // 循环检查每一张数据的锁定信息
            for (Map.Entry<Long, Long> longLongEntry : dateSetIdWithBusinessModelId.entrySet()) {
                Long datasetId = longLongEntry.getKey();
                // The lock scope is taken from the target side (isSrc false): the target data
                // type, version and audit trails plus the dataset's other dimension members. The
                // period set is then widened by preid.
                Map<String, Set<String>> dimAndMem = getDimAndMem(modelCache, datasetId, modelCache.getViewGroupViewsByDataSet(datasetId), rollInitObject, false, false);
                Long businessmodelId = longLongEntry.getValue();
                IBgmdDataLockCache checker = BgmdDataLockService.getInstance().getDataLockCache(modelId, businessmodelId);

                Map<String, Set<String>> checkMap = new HashMap<>(5);
                // Only dimensions in CopyConstent.CHECK_LOCK_DIM are checked. A missing
                // audit-trail set falls back to the whole ALL_EXCLUDE audit-trail list, a missing
                // period set falls back to preid, and other missing dimensions are left out of
                // checkMap.
                for (String s : CopyConstent.CHECK_LOCK_DIM) {
                    Set<String> members = dimAndMem.get(s);
                    if (CollectionUtils.isNotEmpty(members)) {
                        checkMap.put(s, Sets.newHashSet(members));
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(s)) {
                            checkMap.get(s).addAll(preid);
                        }
                    } else {
                        if (SysDimensionEnum.AuditTrail.getNumber().equals(s)) {
                            List<kd.epm.eb.common.cache.impl.Member> member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, SysDimensionEnum.AuditTrail.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
                            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(member)) {
                                checkMap.put(s, member.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                            }
                        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(s)) {
                            checkMap.put(s, preid);
                        }
                    }
                }
                // The first locked dataset stops the whole run. The record gets the lock message
                // as FAILED and the status becomes "2" before anything is cleared or copied.
                if (checker != null && checker.isDataLockScope(checkMap)) {
                    log.error("---memberislock--");
                    String msg = ResManager.loadKDString("方案范围内数据已被锁定，不允许进行滚动初始化。","RollBudgetService_1","epm-eb-formplugin",new Object[0]);
                    saveExecuteLog(rollInitObject, msg, CopyDataEnum.FAILED.getIndex(), rollBudgetId);
                    updateInitStatus(CONFIG_FAIL, rollBudgetId);
                    return;
                }
            }
        }
        // 数据清理
		if (hasData) {
            try {
                if (!cleanOlapData(rollInitObject, modelCache, datasetIds, datasetAndTempMap, rollInitObject.getRollType())) {
                	return;
                }
            } catch (Exception e) {
                log.error("---cleanOlapDatafail--" + e.getMessage(), e);
                String msg = ResManager.loadResFormat("数据清除失败%1","EbRollInitV2Plugin_12","epm-eb-formplugin",new Object[]{ThrowableHelper.getMessage(e)});
                saveExecuteLog(rollInitObject, msg, CopyDataEnum.FAILED.getIndex(),rollBudgetId);
                updateInitStatus(CONFIG_FAIL, rollBudgetId);
                return;
            }
		}
		//设置当前进度值
        double plan = 0;
        //按照数据集合百分比
		double datasetRate = 100.0 / (double) datasetIds.length;
		double dataRate = datasetRate / 2.0D;
		Map<String, List<Long>> viewIds = new HashMap<>(16);
		for (int datasetIndex = 0, in = datasetIds.length; datasetIndex < in; ++datasetIndex) {
			Long datasetId = datasetIds[datasetIndex];
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            log.info("begin-cal-dataset. id=" + dataset.getId() + ", number = " + dataset.getNumber());
			//根据数据集合获取源维度和目标维度设置
            viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
            LogStats stats = new LogStats("budget-roll-log:");
			stats.addInfo("begin-roll-dataset; number="+dataset.getNumber());
			List<Map<String,Set<String>>> memberMaps;
            // Roll type "1" builds two source maps for the dataset. One uses the Actual data type,
            // the actual version and the pre periods; the other uses the scheme data type and
            // version with the next periods. The list order copies actual data first.
            if ("1".equals(rollInitObject.getRollType())) {
                Map<String, Set<String>> memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, true, false);

				Map<String,Set<String>> memberMapActual = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, true,true);
				memberMaps = Lists.newArrayList(memberMapActual, memberMap);
			}else{
				//基础来源于模板
				if(datasetAndTempMap==null || !datasetAndTempMap.containsKey(datasetId)){
					stats.addInfo("roll-data-skip(datasetAndTempMap is null.) dataset="+dataset.getNumber());
                    plan = (1 + datasetIndex) * datasetRate;
                    this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
                Map<String, Set<String>> memberMap = new LinkedHashMap<>(16);
				Map<String,Set<String>> memberMapActual = new LinkedHashMap<>(16);
				memberMaps = Lists.newArrayList(memberMapActual, memberMap);
			}
			 //顺序：实际数据-滚动源
			for (Map<String,Set<String>> memberMap : memberMaps) {
				// Each skip adds the map's half share so progress still reaches the end of the
				// dataset. The same pattern repeats below for empty period, version, entity,
				// account or data sets.
				if(memberMap.isEmpty()) {
					//格式不正确将忽略
					stats.addInfo("roll-data-skip(map-is-null.) dataset="+dataset.getNumber());
					plan += dataRate;
					this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				// The period set is empty, for example, for the roll-source map when the init type
				// is "2", or when a custom range matches no period.
				if(memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).isEmpty()) {
					stats.addInfo("roll-data-skip(period-member-is-null.) dataset="+dataset.getNumber());
					plan += dataRate;
					this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				if(memberMap.get(SysDimensionEnum.Version.getNumber()).isEmpty()) {
					stats.addInfo("roll-data-skip(version-member-is-null.) dataset="+dataset.getNumber());
					plan += dataRate;
					this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
				}
				// For roll type "1", the account set is replaced by all accounts of the dataset
				// from DimensionServiceHelper and then intersected with a non-empty custom Account
				// range. The narrowing is repeated here because the replacement discards what
				// applyCustomDimRange did in getDimAndMem.
				if ("1".equals(rollInitObject.getRollType())) {
                    // 核算维度取数据集下的科目
                    memberMap.put(SysDimensionEnum.Account.getNumber(), new HashSet<>(DimensionServiceHelper.getAccountByDataset(modelId, datasetId)));
                    // 用户自定义核算范围收窄
                    Map<String, Set<String>> custom = rollBudgetRequest != null
                            ? rollBudgetRequest.getCustomDimRange() : null;
                    if (custom != null && custom.containsKey(SysDimensionEnum.Account.getNumber())) {
                        Set<String> userAccounts = new HashSet<>(custom.get(SysDimensionEnum.Account.getNumber()));
                        if (!userAccounts.isEmpty()) {
                            memberMap.get(SysDimensionEnum.Account.getNumber()).retainAll(userAccounts);
                        }
                    }

                }
				Set<String> orgUnits = memberMap.get(SysDimensionEnum.Entity.getNumber());
				Set<String> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
                if (orgUnits.isEmpty() || accounts.isEmpty()) {
					stats.addInfo("roll-data-skip(entity or account-member-is-null.) dataset="+dataset.getNumber());
					plan += dataRate;
					this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
					continue;
                } else {
					//数据集合判定
					Map<String,Set<String>> filterMap = new HashMap<>();
	                filterMap.put("Entity", memberMap.get("Entity"));
	                filterMap.put("Account", memberMap.get("Account"));
	                filterMap.put("Version", memberMap.get("Version"));
	                filterMap.put("AuditTrail", memberMap.get("AuditTrail"));
	                filterMap.put("DataType", memberMap.get("DataType"));
	                filterMap.put("BudgetPeriod", memberMap.get("BudgetPeriod"));
					// 用户自定义范围叠加
					if (rollBudgetRequest != null && rollBudgetRequest.getCustomDimRange() != null) {
						final Set<String> _fmSkip = Sets.newHashSet("Entity", "Account", "Version", "AuditTrail",
								"DataType", "BudgetPeriod");
						for (String _feKey : rollBudgetRequest.getCustomDimRange().keySet()) {
							if (_fmSkip.contains(_feKey)) {
								continue;
							}
							Set<String> _fm = memberMap.get(_feKey);
							if (_fm != null && !_fm.isEmpty()) {
								filterMap.put(_feKey, _fm);
							}
						}
					}
					// 查询数据集中实际有数据的实体与科目组合
					List<String[]> existMembers = BgmdShrekDao.getInstance().distinctIncludeDynamic(
	                                modelCache.getModelobj(), 
	                                ShrekOlapUtils.getCubeNumber(dataset),
	                                Lists.newArrayList("Entity","Account"),
	                                filterMap);
					if (CollectionUtils.isEmpty(existMembers)) {
						stats.addInfo("roll-data-skip(data-is-null.) dataset="+dataset.getNumber());
						plan += dataRate;
						this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
						continue;
					}
					Set<String> _entitys = new HashSet<>(existMembers.size());
					Set<String> _accounts = new HashSet<>(existMembers.size());
					for (String[] existMember : existMembers) {
						_entitys.add(existMember[0]);
						_accounts.add(existMember[1]);
					}
					//实际过滤的实体和核算维度
					memberMap.put("Entity", _entitys);
					memberMap.put("Account", _accounts);
					
					orgUnits = memberMap.get(SysDimensionEnum.Entity.getNumber());
					accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
					
					
		            if (orgUnits.isEmpty() || accounts.isEmpty()){
						stats.addInfo("roll-data-skip(entity or account-member-is-null.) dataset="+dataset.getNumber());
						plan += dataRate;
						this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
						continue;
	                } else {
						//进行滚动统计
						List<Set<String>> entityPages = splitList(orgUnits, ORGUNIT_MEMBERNUM);
                        double orgRate = dataRate / entityPages.size();
                        List<Set<String>> accountPages = splitList(accounts, ACCOUNT_MEMBERNUM);
                        double accountRate = orgRate / accountPages.size();
						// One connection serves every page command of this map and is closed in
						// finally, even when a command throws.
						OlapConnection connection = null;
						try {
							connection = ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset);
                            double tempProcess = 0;
	                        for (Set<String> _orgUnits : entityPages) {
	                            for (Set<String> _accountPage : accountPages) {

                                    rollComputingData(modelCache, connection, rollInitObject, dataset, _orgUnits,
                                            _accountPage, memberMap);
								

                                    // 减少数据库查询次数
                                    if (tempProcess == 0) {
                                        tempProcess = plan;
                                    }
	                            	plan = plan + accountRate;
	                                if (plan - tempProcess > 1) {
                                        //保存当前值
	                                	tempProcess = plan;
                                        this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                                        Long cancelFlag = saveExecuteLog(rollInitObject, ConvertUtils.formatDouble(plan, 2) + "%",
												CopyDataEnum.EXECUTING.getIndex(), rollBudgetId);
										// On cancellation the method returns at once. Data already
										// computed stays, the init status is not touched, and the
										// finally block still closes the connection.
										if (cancelFlag.longValue() == -1L) {
												stats.addInfo("user-op-cancel.");
												return;
										}
	                                }
	                            }
	                        }

							} finally {
								if (connection != null ) {
									connection.close();
								}
							}
                    }
		        }
			}
			//按照数据集合条数设置进行条数记录
			plan= (1 + datasetIndex) * datasetRate;
			this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
			Long cancelFlag = saveExecuteLog(rollInitObject, ConvertUtils.formatDouble(plan, 2) + "%",
					CopyDataEnum.EXECUTING.getIndex(), rollBudgetId);
			if (cancelFlag.longValue() == -1L) {
				stats.addInfo("user-op-cancel.");
				return;
			}
			log.info(stats.toString());
		}

        // Success, and init status "1", are written only after the loop has gone through every
        // dataset without a return.
        this.updateProgress(rollInitObject.getProgressKey(modelId), "100.0");
        //打印成功日志，同时更新
		saveExecuteLog(rollInitObject, 
				ResManager.loadKDString("复制成功","EbRollInitV2Plugin_16","epm-eb-formplugin",new Object[]{}), 
				CopyDataEnum.SUCCESS.getIndex(),
				rollBudgetId);
		updateInitStatus(CONFIG_SUCCESS, rollBudgetId);
		log.info("滚动复制成功");
	}

    /**
     * Builds and runs one compute command for a page of entities and accounts. The left side lists
     * target "dimension@member" terms, and the right side reads the matching source terms through
     * value('...'). DataType is always remapped; version and audit trail are remapped only when
     * they differ. Example: source version V1 and target V2 give the left side
     * "DataType@T,Version@V2" and the right side value('DataType@S,Version@V1'). Filters limit
     * entities, accounts, periods and change types, and also version or audit trail when these are
     * not remapped.
     */
    protected void rollComputingData(@NotNull IModelCacheHelper modelCache, @NotNull OlapConnection connection,
                                     @NotNull RollInitObject rollInitObject, @NotNull Dataset dataset, @NotNull Set<String> orgUnits,
                                     @NotNull Set<String> accounts, @NotNull Map<String, Set<String>> memberMap) {
        //审计跟踪
        String srcAudit = null;
        String tarAudit = null;
        Set<String> srcAuditTrials = null;
        Set<String> tarAuditTrials = null;
        boolean hasAuditTrialFilter = false;
        // Audit trails are remapped only when each side has exactly one member. Otherwise equal
        // sets become a filter on those members, and unequal sets add neither a term nor a filter.
        if (rollInitObject.getSrcTrial().getMembers().size() == 1 && rollInitObject.getTarTrial().getMembers().size() == 1) {
            srcAudit = ((kd.epm.eb.common.model.Member) rollInitObject.getSrcTrial().getMembers().get(0)).getNumber();
            tarAudit = ((kd.epm.eb.common.model.Member) rollInitObject.getTarTrial().getMembers().get(0)).getNumber();
        } else {
            // 循环判断实际和预算
            srcAuditTrials = rollInitObject.getSrcTrial().getMembers().stream()
                    .map(Member::getNumber).collect(Collectors.toSet());
            tarAuditTrials = rollInitObject.getTarTrial().getMembers().stream()
                    .map(Member::getNumber).collect(Collectors.toSet());
            if (srcAuditTrials.containsAll(tarAuditTrials) && tarAuditTrials.containsAll(srcAuditTrials)) {
                hasAuditTrialFilter = true;
            }
        }

        // The source version is the first member of the map's Version set. When it equals the
        // target version, version is only filtered below, so values stay in that version.
        String srcVersion = memberMap.get(SysDimensionEnum.Version.getNumber()).iterator().next();
        String tarVersion = ((kd.epm.eb.common.model.Member) rollInitObject.getTarVersion().getMembers().get(0)).getNumber();
        boolean hasVersion = srcVersion.equals(tarVersion);

        List<String> srcMember = new ArrayList<>();
        // The source member is "Actual" for the actual-data map and the scheme data type for the
        // roll-source map. The target data type is the same for both maps, so both copies write
        // into it, the later one overwriting cells they share.
        srcMember.add(rollInitObject.getSrcDataType().getNumber() + '@' +
                memberMap.get(SysDimensionEnum.DataType.getNumber()).iterator().next());
        if ((srcAudit != null) && (tarAudit != null)) {
            srcMember.add(rollInitObject.getSrcTrial().getNumber() + '@'
                    + ((kd.epm.eb.common.model.Member) rollInitObject.getSrcTrial().getMembers().get(0)).getNumber());
        }
        if (!hasVersion) {
            srcMember.add(rollInitObject.getSrcVersion().getNumber() + '@' + srcVersion);
        }

        List<String> tarMember = new ArrayList<>();
        tarMember.add(rollInitObject.getTarDataType().getNumber() + '@'
                + ((kd.epm.eb.common.model.Member) rollInitObject.getTarDataType().getMembers().get(0)).getNumber());
        if ((srcAudit != null) && (tarAudit != null)) {
            tarMember.add(rollInitObject.getTarTrial().getNumber() + '@'
                    + ((kd.epm.eb.common.model.Member) rollInitObject.getTarTrial().getMembers().get(0)).getNumber());
        }
        if (!hasVersion) {
            tarMember.add(rollInitObject.getTarVersion().getNumber() + '@'
                    + ((kd.epm.eb.common.model.Member) rollInitObject.getTarVersion().getMembers().get(0)).getNumber());
        }
        if (srcMember.isEmpty() || tarMember.isEmpty()) {
            if (openLog) {
                log.warn("roll-computing-warring:" + JSONUtils.toString(rollInitObject));
            }
            return;
		}

        ComputingCommandInfo computing = new ComputingCommandInfo();
        computing.addFilter(SysDimensionEnum.Entity.getNumber(), orgUnits.toArray(new String[0]));
        computing.addFilter(SysDimensionEnum.Account.getNumber(), accounts.toArray(new String[0]));
        if (hasVersion) {
            computing.addFilter(SysDimensionEnum.Version.getNumber(), new String[]{srcVersion});
        }

        if ((hasAuditTrialFilter) && (srcAuditTrials != null) && (srcAuditTrials.size() > 0)) {
            //对于审计跟踪及版本需要进行判定
            computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), srcAuditTrials.toArray(new String[0]));
        }
        computing.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(),
                memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).toArray(new String[0]));

        // The change-type filter takes every member of the dataset's change-type views except
        // "EBChanges" and the members under it. A non-empty custom range narrows it, and when
        // nothing overlaps the custom numbers are used as given. Example: views {C1,C2} with
        // custom {C2,C9} give {C2}, while custom {C9} gives {C9}.
        List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
        if (CollectionUtils.isNotEmpty(longs)) {
            List<String> numbers = new ArrayList<>(16);
            for (Long aLong : longs) {
                List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
            // 用户自定义变动类型范围收窄
            Set<String> _ctUser = (rollBudgetRequest != null && rollBudgetRequest.getCustomDimRange() != null
                    && rollBudgetRequest.getCustomDimRange().get(SysDimensionEnum.ChangeType.getNumber()) != null)
                            ? new HashSet<>(rollBudgetRequest.getCustomDimRange().get(SysDimensionEnum.ChangeType.getNumber()))
                            : null;
            if (_ctUser != null && !_ctUser.isEmpty()) {
                Set<String> _ctInter = new HashSet<>(numbers);
                _ctInter.retainAll(_ctUser);
                numbers = new ArrayList<>(_ctInter.isEmpty() ? _ctUser : _ctInter);
            }
            computing.addFilter(SysDimensionEnum.ChangeType.getNumber(), numbers.toArray(new String[0]));

        }

        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
        expr.setExpressLeft(StringUtils.join(tarMember, ','));
        expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
        computing.getExpressionItems().add(expr);

        // The money field is the measure and DataType the main dimension, matching the DataType
        // terms on both sides of the expression.
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
        ShrekIdCodeUtils.setTraceInfo(computing, null);
        // 用户自定义范围叠加（核心四维 + 变动类型 由专项逻辑收口，跳过）
        if (rollBudgetRequest != null && rollBudgetRequest.getCustomDimRange() != null) {
            final Set<String> _copySkip = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
                    SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Version.getNumber(),
                    SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
                    SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.DataType.getNumber());
            for (String _reKey : rollBudgetRequest.getCustomDimRange().keySet()) {
                if (_copySkip.contains(_reKey)) {
                    continue;
                }
                Set<String> _rm = memberMap.get(_reKey);
                if (_rm != null && !_rm.isEmpty()) {
                    computing.addFilter(_reKey, _rm.toArray(new String[0]));
                }
            }
        }
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelCache.getModelobj().getNumber(),
                ShrekOlapUtils.getCubeNumber(dataset), computing);
        if (openLog) {
            log.info("roll-computing-data:" + computing.toString());
        }
        OlapCommand command = getOlapCommand(connection, computing);
        command.executeCompute();
	}

	
	 /**
	  * Cuts a set into consecutive chunks of at most L elements, in the set's iteration order.
	  * Example: 25 elements with L 10 give chunks of 10, 10 and 5. An empty set gives an empty
	  * list, and L must be positive because i advances by L.
	  */
	 private <T> List<Set<T>> splitList(Set<T> list, int L) {
         List<Set<T>> parts = new LinkedList();
         List<T> tmpLists = new ArrayList<>(list);
         int N = list.size();
         for (int i = 0; i < N; i += L) {
                 parts.add(new HashSet(tmpLists.subList(i, Math.min(N, i + L))));
         }
         return parts;
 }

    /**
     * 更新进度条信息
     *
     * @param progressKey
     * @param progress
     */
    protected void updateProgress(@NotNull String progressKey, @NotNull String progress) {
        // The value is percentage text such as "12.5" or "100.0", stored under the key from
        // getProgressKey(modelId).
        CacheServiceHelper.put(progressKey, progress);
	}
	
	/**
	 * 更新滚动策略初始化状态
	 * @param initStatus
	 * @param rollBudgetId
	 */
	protected void updateInitStatus(String initStatus, String rollBudgetId) {
		// Writes finitstatus directly with SQL rather than through a document save: "1" after
		// success and "2" after failure or a lock. The scheme id text is converted to a long for
		// the where clause.
		SqlBuilder sql_update = new SqlBuilder();
		sql_update.append("update t_eb_rollconfig set finitstatus = ? where fid = ?",new Object[]{initStatus,IDUtils.toLong(rollBudgetId)});
		DB.execute(kd.epm.eb.common.constant.BgBaseConstant.epm, sql_update);
	}

    /**
     * Sets the target data type to null in every dataset over the target range. For roll type "1",
     * that range is the target-side members from getDimAndMem, with accounts reset to the
     * dataset's own accounts, plus the actual pre periods. DataType is not filtered because the
     * expression names it, and Version is narrowed to the target version. Each dataset runs one
     * command on its own connection. It always returns true, and failures surface as exceptions.
     */
    protected boolean cleanOlapData(@NotNull RollInitObject rollInitObject, @NotNull IModelCacheHelper modelCache,
            @NotNull Long[] datasetIds, Map<Long, List<String>> datasetAndTempMap, @NotNull String basisType) {
        Model model = modelCache.getModelobj();

        Map<String, Set<String>> memberMap = null;
        List<Dimension> pageDimension = getDimByArray(modelCache);
        Map<String, List<Long>> viewIds = new HashMap<>(16);
        for (Long datasetId : datasetIds) {
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            viewIds = modelCache.getViewGroupViewsByDataSet(datasetId);
            if ("1".equals(basisType)) {
                memberMap = getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, false, false);
                // 用户自定义核算范围收窄
                if ("1".equals(rollInitObject.getRollType())) {
                    Set<String> _clAcc = new HashSet<>(
                            DimensionServiceHelper.getAccountByDataset(model.getId(), datasetId));
                    Map<String, Set<String>> _clCustom = rollBudgetRequest != null
                            ? rollBudgetRequest.getCustomDimRange() : null;
                    if (_clCustom != null && _clCustom.containsKey(SysDimensionEnum.Account.getNumber())) {
                        Set<String> _clUserA = new HashSet<>(_clCustom.get(SysDimensionEnum.Account.getNumber()));
                        if (!_clUserA.isEmpty()) {
                            _clAcc.retainAll(_clUserA);
                        }
                    }
                    memberMap.put(SysDimensionEnum.Account.getNumber(), _clAcc);
                }
            } else {
                // Other basis types start with an empty map, so only the period key gets members,
                // from the pre list below.
                memberMap = new LinkedHashMap<>(16);
            }
            List<String> prePeriods = rollInitObject.getActualSrcPeriod().getMembers().stream()
                    .map(Member::getNumber).collect(Collectors.toList());
            memberMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> new HashSet<>())
                    .addAll(prePeriods);
            if (!memberMap.isEmpty()) {
                //构造滚动命令实体
                ComputingCommandInfo computing = new ComputingCommandInfo();

                // Filters cover the dimensions listed in EbRollInitV2Plugin.DIMARRAY, with members
                // resolved through the dataset's views.
                for (kd.epm.eb.common.cache.impl.Dimension dimension : pageDimension) {
                    if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                        // 排除目标数据类型
                        continue;
                    }
                    List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMembersByViews(dimension,
                            viewIds.get(dimension.getNumber()), memberMap.get(dimension.getNumber()));

                    if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
                        String tarVersionNumber = ((kd.epm.eb.common.model.Member) rollInitObject.getTarVersion().getMembers().get(0))
                                .getNumber();
                        // Only target-version cells may be blanked. If the views hold no member
                        // with that number, the Version filter receives an empty array.
                        members.removeIf(e -> !e.getNumber().equals(tarVersionNumber));
                    }
                    computing.addFilter(dimension.getNumber(),
                            members.stream().map(kd.epm.eb.common.cache.impl.Member::getNumber).collect(Collectors.toList()).toArray(new String[0]));
                }
                // 用户自定义清理范围叠加（核心四维、变动类型、审计跟踪专项收口，跳过）
                if ("1".equals(rollInitObject.getRollType()) && rollBudgetRequest != null
                        && rollBudgetRequest.getCustomDimRange() != null) {
                    final Set<String> _clSkip = Sets.newHashSet(SysDimensionEnum.DataType.getNumber(),
                            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
                            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.ChangeType.getNumber());
                    for (String _clKey : rollBudgetRequest.getCustomDimRange().keySet()) {
                        if (_clSkip.contains(_clKey)) {
                            continue;
                        }
                        Set<String> _clm = memberMap.get(_clKey);
                        if (_clm != null && !_clm.isEmpty()) {
                            computing.addFilter(_clKey, _clm.toArray(new String[0]));
                        }
                    }
                }

                List<Long> longs = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), SysDimensionEnum.ChangeType.getNumber());
                if (CollectionUtils.isNotEmpty(longs)) {
                    List<String> numbers = new ArrayList<>(16);
                    for (Long aLong : longs) {
                        List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                        numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                    }
                    // 用户自定义变动类型范围收窄
                    Set<String> _ctUser = (rollBudgetRequest != null && rollBudgetRequest.getCustomDimRange() != null
                            && rollBudgetRequest.getCustomDimRange().get(SysDimensionEnum.ChangeType.getNumber()) != null)
                                    ? new HashSet<>(rollBudgetRequest.getCustomDimRange().get(SysDimensionEnum.ChangeType.getNumber()))
                                    : null;
                    if (_ctUser != null && !_ctUser.isEmpty()) {
                        Set<String> _ctInter = new HashSet<>(numbers);
                        _ctInter.retainAll(_ctUser);
                        numbers = new ArrayList<>(_ctInter.isEmpty() ? _ctUser : _ctInter);
                    }
                    computing.addFilter(SysDimensionEnum.ChangeType.getNumber(), numbers.toArray(new String[0]));
                }

                //目标数据类型的数据置空
                FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
                expr.setExpressLeft(SysDimensionEnum.DataType.getNumber() + '@'
                        + ((kd.epm.eb.common.model.Member) rollInitObject.getTarDataType().getMembers().get(0)).getNumber());
                expr.setExpression("null");
                computing.getExpressionItems().add(expr);

                computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
                computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
                ShrekIdCodeUtils.setTraceInfo(computing, null);
                if (openLog) {
                    log.info("roll-clear-data:" + computing.toString());
                }
                OlapConnection connection = null;
                try {
                    connection = ShrekOlapServiceHelper.getConnection(model, dataset);
                    OlapCommand command = getOlapCommand(connection, computing);
                    command.executeCompute();
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        }
        return true;
    }

    protected OlapCommand getOlapCommand(@NotNull OlapConnection oc, @NotNull CommandInfo ci) {
        return new OlapCommand(oc, ci);
    }

    /**
     * Maps each of the dataset's dimension numbers to member numbers. DataType and Version choose
     * source, actual-source or target members from isSrc and isActual. BudgetPeriod chooses by
     * isActual alone, so source and target share periods, and AuditTrail chooses by isSrc.
     * ChangeType takes the dataset's views without EBChanges members and is left out when there is
     * no such view. Other dimensions come from queryMember, and the result is then narrowed by the
     * custom range.
     */
    protected Map<String, Set<String>> getDimAndMem(@NotNull IModelCacheHelper modelCache, @NotNull Long datasetId,
            Map<String, List<Long>> viewIds, @NotNull RollInitObject rollInitObject, boolean isSrc, boolean isActual) {
        //放入map中,获取源和目标需要特殊拿值
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Set<String>> dimMap = new LinkedHashMap<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                Set<String> tmpMembers;
                if (isSrc) {
                    kd.epm.eb.common.model.Dimension srcDataType = null;
                    if(isActual){
                        srcDataType = rollInitObject.getActualSrcDataType();
                    }else{
                        srcDataType = rollInitObject.getSrcDataType();
                    }

                    tmpMembers = srcDataType.getMembers().stream()
                            .map(Member::getNumber).collect(Collectors.toSet());
                } else {
                    kd.epm.eb.common.model.Dimension tarDataType = rollInitObject.getTarDataType();

                    tmpMembers = tarDataType.getMembers().stream()
                            .map(Member::getNumber).collect(Collectors.toSet());
                }
                Set<String> members = dimMap.computeIfAbsent(dimNumber, f -> Sets.newHashSetWithExpectedSize(tmpMembers.size()));
                members.addAll(tmpMembers);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {

                kd.epm.eb.common.model.Dimension srcPeriod;
                if(isActual){
                    srcPeriod=rollInitObject.getActualSrcPeriod();
                }else{
                    srcPeriod = rollInitObject.getSrcPeriod();
                }

                Set<String> list = srcPeriod.getMembers().stream()
                        .map(Member::getNumber).collect(Collectors.toSet());
                dimMap.put(dimNumber, list);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                Set<String> tmpMembers;
                if (isSrc) {
                    kd.epm.eb.common.model.Dimension srcVersion = null;
                    if(isActual){
                        srcVersion = rollInitObject.getActualSrcVersion();
                    }else{
                        srcVersion = rollInitObject.getSrcVersion();
                    }

                    tmpMembers = srcVersion.getMembers().stream()
                            .map(Member::getNumber).collect(Collectors.toSet());
                } else {
                    tmpMembers = rollInitObject.getTarVersion().getMembers().stream()
                            .map(Member::getNumber).collect(Collectors.toSet());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                Set<String> tmpMembers;
                if (isSrc) {
                    tmpMembers = rollInitObject.getSrcTrial().getMembers().stream()
                            .map(Member::getNumber).collect(Collectors.toSet());
                } else {
                    tmpMembers = rollInitObject.getTarTrial().getMembers().stream()
                            .map(Member::getNumber).collect(Collectors.toSet());
                }
                dimMap.put(dimNumber, tmpMembers);
            }else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                List<Long> longs = viewIds.get(SysDimensionEnum.ChangeType.getNumber());
                if (CollectionUtils.isNotEmpty(longs)) {
                    Set<String> numbers = new HashSet<>(32);
                    for (Long aLong : longs) {
                        List<kd.epm.eb.common.cache.impl.Member> allMmembers = modelCache.getMembers(aLong, SysDimensionEnum.ChangeType.getNumber());
                        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                        numbers.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                    dimMap.put(dimNumber, numbers);
                }
            } else {
                Set<String> members = queryMember(modelCache, dimension, viewIds);
                dimMap.put(dimNumber, members);
            }
        }
        // 用户自定义维度范围收窄：仅对已拉取到的维度做交集过滤
        applyCustomDimRange(dimMap, rollInitObject);
        return dimMap;
    }

    /**
     * 用户自定义维度范围收窄。 仅收紧已在 dimMap 中存在且非空的维度。
     */
    protected void applyCustomDimRange(@NotNull Map<String, Set<String>> dimMap,
            @NotNull RollInitObject rollInitObject) {
        // Intersects in place. Example: current {A,B,C} with custom {B,D} becomes {B}. Dimensions
        // absent from dimMap, empty in it, or given an empty custom set stay as they are. An
        // intersection can leave a set empty, which the skip checks in execute treat as no data.
        Map<String, Set<String>> custom = rollBudgetRequest != null ? rollBudgetRequest.getCustomDimRange() : null;
        if (custom == null || custom.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : custom.entrySet()) {
            String dimNumber = entry.getKey();
            // Copied into a HashSet so that the contains checks in retainAll are hash lookups,
            // whatever set type the request holds.
            Set<String> userMembers = new HashSet<>(entry.getValue());
            if (userMembers.isEmpty()) {
                continue;
            }
            Set<String> current = dimMap.get(dimNumber);
            if (current != null && !current.isEmpty()) {
                current.retainAll(userMembers);
            }
        }
    }

	/**
	 * 业务模型id => 数据集ids
	 */
    protected Long[] queryDatasetIdsByBizModel(Long modelId, Long bizModelId) {
		// Reads dataset ids straight from t_eb_dataset for the model and business model, closing
		// the DataSet in finally. No match gives an empty array, and execute then returns without
		// a record.
		List<Long> ids = new ArrayList<>();
		String sql = "select fid from t_eb_dataset where fmodel = ? and fbizmodelid = ?" ;
        DataSet ds = DB.queryDataSet("queryDatasetByBizModel", kd.epm.eb.common.constant.BgBaseConstant.epm,
                sql, new Object[]{modelId, bizModelId});
        try {
			if (ds != null) {
				for (Row row : ds) {
					ids.add(row.getLong("fid"));
				}
			}
        } finally {
			if (ds != null) {
                ds.close();
			}
		}
		return ids.toArray(new Long[0]);
	}
	
	/**
	 * Returns the union of member numbers from each of the dataset's views for the dimension, or
	 * all leaf members when the dataset has no view for it. Members shared by several views appear
	 * once.
	 */
	private Set<String> queryMember(@NotNull IModelCacheHelper modelCacheHelper, @NotNull Dimension dimension,
			Map<String, List<Long>> viewIds) {
        List<kd.epm.eb.common.cache.impl.Member> members = new ArrayList<>(16);
		if (viewIds.containsKey(dimension.getNumber())) {
			List<Long> longs = viewIds.get(dimension.getNumber());
            for (Long aLong : longs) {
                members.addAll(modelCacheHelper.getMembers(aLong, dimension.getNumber()));
            }
		} else {
            members = dimension.getLeafMembers();
        }
		return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
	}
	
	/**
	 * Resolves each number in EbRollInitV2Plugin.DIMARRAY to the model's cached dimension, in that
	 * order; cleanOlapData builds its clear filters from this list.
	 */
	private List<Dimension> getDimByArray(@NotNull IModelCacheHelper modelCache) {
        List<Dimension> list = new ArrayList<>(EbRollInitV2Plugin.DIMARRAY.length);
		for (String s : EbRollInitV2Plugin.DIMARRAY) {
            Dimension dim = modelCache.getDimension(s);
			list.add(dim);
		}
		return list;
	}

    /**
	 * 保存执行日志 保存新纪录 ，更新原记录
	 */
    protected Long saveExecuteLog(@NotNull RollInitObject rollInitObject, String msg, String status,
                                  String configId) {
        // When a record id is stored, it reloads that eb_rollinitrecord and returns -1 without
        // saving if iscancel is set; this is how a user cancel reaches execute. Otherwise it
        // creates a record with executor, time, model, init type, audit-trail entries, config id,
        // and optionally business model and range description. Both paths then write state,
        // message and modify time.
        DynamicObject record = null;
        if (IDUtils.isNotNull(rollInitObject.getLogRecordId())) {

            record = BusinessDataServiceHelper.loadSingle(rollInitObject.getLogRecordId(), "eb_rollinitrecord");
            boolean isCancel = record.getBoolean("iscancel");
            if (isCancel) {
                return -1L;
            }
        } else {
            record = BusinessDataServiceHelper.newDynamicObject("eb_rollinitrecord");
            record.set("executor", UserUtils.getUserId());
            record.set("executedate", TimeServiceHelper.now());
            record.set("model", rollBudgetRequest.getModelId());
            record.set("inittype", rollInitObject.getIntiType());

            // 写入页面审计跟踪选择（保存分录）
            DynamicObjectCollection entry_trial = record.getDynamicObjectCollection("entry_trial");
            entry_trial.clear();
            fillTrialEntity(entry_trial);

			record.set("rollconfig", configId);

            // 业务模型与范围描述
            if (rollBudgetRequest != null) {
                Long _bm = rollBudgetRequest.getBizModelId();
                if (_bm != null && _bm > 0) {
                    record.set("bizmodel", _bm);
                }
                String _rd = rollBudgetRequest.getRangeDesc();
                if (_rd != null) {
                    record.set("rangedesc", _rd);
                }
            }
        }

        record.set("executestate", status);
        record.set("msg", msg);
        record.set("lastmodifytime", TimeServiceHelper.now());
        DynamicObject[] data = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] {record});
        // Only the first save assigns the id. Later saves keep it, so every message of one run
        // lands on the same record.
        if (data != null && data.length > 0 && IDUtils.isNull(rollInitObject.getLogRecordId())) {
            rollInitObject.setLogRecordId(data[0].getLong("id"));
        }
        return rollInitObject.getLogRecordId();
    }

    /**
     * 填充执行日志中审计跟踪分录：source=0 源审计跟踪、source=1 目标审计跟踪
     */
    private void fillTrialEntity(DynamicObjectCollection ent_trial) {
        // Repeats the audit-trail selection of createRollInitObject but stores member ids as text,
        // with source rows "0" and target rows "1". Without a page choice both sides list the same
        // members. Otherwise sources drop disabled and level-1 members, and targets also drop
        // non-leaves. If either side ends up empty, no rows are written.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rollBudgetRequest.getModelId());
        List<String> srcauditList;
        List<String> trgauditList;
        if (CollectionUtils.isEmpty(rollBudgetRequest.getSrcAuditTrailNumbers())
                && CollectionUtils.isEmpty(rollBudgetRequest.getTarAuditTrailNumbers())) {
            List<kd.epm.eb.common.cache.impl.Member> members= modelCacheHelper.getMembers(0L, SysDimensionEnum.AuditTrail.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整。","EbRollInitV2Plugin_3","epm-eb-formplugin",new Object[0]));
            }
            Set<kd.epm.eb.common.model.Member> srcMembers = members.stream().filter(
                    x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable()).map(x -> new kd.epm.eb.common.model.Member(x.getId(), null,
                    x.getNumber())).collect(Collectors.toSet());
            srcauditList = srcMembers.stream().map(x -> x.getId().toString()).collect(Collectors.toList());
            trgauditList = srcMembers.stream().map(x -> x.getId().toString()).collect(Collectors.toList());
        } else {
            List<kd.epm.eb.common.cache.impl.Member> srcMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L,
                    rollBudgetRequest.getSrcAuditTrailNumbers());
            List<kd.epm.eb.common.cache.impl.Member> tarMembers = modelCacheHelper.getMembers(SysDimensionEnum.AuditTrail.getNumber(), 0L,
                    rollBudgetRequest.getTarAuditTrailNumbers());
            if (CollectionUtils.isEmpty(srcMembers) || CollectionUtils.isEmpty(tarMembers)) {
                return;
            }
            srcauditList = srcMembers.stream().filter(
                    x -> x.getLevel() > 1 && x.isEnable() && !x.isDisable()).map(x -> x.getId().toString()).collect(Collectors.toList());
            trgauditList = tarMembers.stream().filter(
                    x -> x.getLevel() > 1 && x.isLeaf() && x.isEnable() && !x.isDisable()).map(x -> x.getId().toString()).collect(Collectors.toList());
        }
        if (srcauditList == null || srcauditList.size() == 0 || trgauditList == null
                || trgauditList.size() == 0) {
            return;
        }
        //源
        for (String str1 : srcauditList) {
            DynamicObject row = newDynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str1);
            row.set("source", "0");
            ent_trial.add(row);
        }

        //目标
        for (String str2 : trgauditList) {
            DynamicObject row = newDynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", str2);
            row.set("source", "1");
            ent_trial.add(row);
        }

    }

    /**
     * Protected factory for entry rows, so a subclass can change how rows are created.
     */
    protected DynamicObject newDynamicObject(@NotNull DynamicObjectType dt) {
        return new DynamicObject(dt);
    }

    /**
     * 过滤数据集合ids（业务模型的应用场景为002）
     *
     * @param modelId
     * @param datasetIds
     * @return
     */
    protected Long[] filterDatasetIds(Long modelId, Long[] datasetIds) {
        // Keeps only datasets whose business model has an application-scenario entry numbered
        // '002' in the same model. The where conditions on ascen drop any dataset the left joins
        // leave without such a scenario. Input order is kept and duplicates are dropped, and a
        // null model or array gives an empty array.
        if (modelId != null && datasetIds != null) {
            Set<Long> filters = Sets.newLinkedHashSet();
            Set<Long> tmpSet = Sets.newLinkedHashSet();
            String sql = "select t.fid from t_eb_dataset t "
                    + " left join t_eb_businessmodel bm on t.fbizmodelid = bm.fid "
                    + " left join t_eb_scenarioentry se on bm.fid = se.fid "
                    + " left join t_eb_applicationscenario ascen on se.fappscenarioid = ascen.fid "
                    + " where t.fmodel = ? and ascen.fmodelid = ? and ascen.fnumber = '002' ";
            DataSet ds = DB.queryDataSet("filterDatasetId", kd.epm.eb.common.constant.BgBaseConstant.epm, sql,
                    new Object[]{modelId, modelId});
            try {
                if (ds != null) {
                    for (Row row : ds) {
                        tmpSet.add(row.getLong("fid"));
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            for (Long datasetId : datasetIds) {
                if (tmpSet.contains(datasetId)) {
                    filters.add(datasetId);
                }
            }
            return filters.toArray(new Long[filters.size()]);
        }
        return new Long[0];
    }

    /**
     * 根据数据集 获取 业务模型ID
     *
     * @param datasetIds
     * @param modelId
     * @return
     */
    protected Map<Long, Long> getDateSetIdWithBusinessModelId(Long[] datasetIds, Long modelId) {
        // Maps each given dataset id to its business model id. The condition on bm.fmodelid drops
        // datasets whose business model is missing or belongs to another model, so they get no
        // entry. appendIn adds the IN list of the given ids.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select t.fid,t.fbizmodelid from t_eb_dataset t \n"
                        + " left join t_eb_businessmodel bm on t.fbizmodelid = bm.fid "
                        + "where bm.fmodelid  = ?",
                new Object[]{modelId});
        sqlBuilder.appendIn(" and  t.fid   ", datasetIds);
        Map<Long, Long> result = new HashMap<>(datasetIds.length);
        DataSet ds = DB.queryDataSet("getDateSetIdWithBusinessModelId",
                kd.epm.eb.common.constant.BgBaseConstant.epm, sqlBuilder);
        try {
            if (ds != null) {
                for (Row row : ds) {
                    result.put(row.getLong("fid"), row.getLong("fbizmodelid"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

	/**
     * 获取数据集合和模板的map
     *
     * @param schemeDoc
     * @return
     */
    private Map<Long, List<String>> getDatasetAndTempMap(DynamicObject schemeDoc) {
        // Collects the template ids from the scheme's rolltemplate entries, then groups each
        // template's data string under its dataset id in query order. With no templates it returns
        // an immutable empty map, so execute finds no datasets and returns.
        DynamicObjectCollection rolltemplate = schemeDoc.getDynamicObjectCollection("rolltemplate");
        List<Long> templateIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : rolltemplate) {
            long templateid = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
            templateIds.add(templateid);
        }
        if (templateIds == null || templateIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", templateIds)};
        Map<Long, List<String>> map = new LinkedHashMap<>();
        DataSet ds = QueryServiceHelper.queryDataSet("query-dataset-template", "eb_templateentity",
                "id,dataset,data", filters, null);
        try {
            if (ds != null) {
                for (Row row : ds) {
                    Long datasetId = row.getLong("dataset");
                    String data = row.getString("data");
                    // Several templates on one dataset append to the same list, so the dataset
                    // appears once among the keys.
                    List datas = map.computeIfAbsent(datasetId, f -> Lists.newLinkedList());
                    datas.add(data);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return map;
	}

}
