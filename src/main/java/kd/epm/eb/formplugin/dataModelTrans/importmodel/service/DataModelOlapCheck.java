/*
 * Runs two pre-import checks of a data model transfer against the target model named by the import
 * parameters, and both return at once for import type "3". The first runs one pool task per
 * configured member table; each finds members that are non-leaf in the transfer file but leaf in
 * the target model and referenced there, then records their file ids, plus the ids chained from
 * them, in a per-table set held by the global parameters. The second compares the dataset of each
 * account member that already exists in the target, as stored in the database, with the dataset in
 * the transfer file after id mapping, and throws when any differ. Both read maps already filled in
 * DataModelGlobalParam.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.exception.EpmBizException;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class DataModelOlapCheck {
	private static final Log log = LogFactory.getLog(DataModelOlapCheck.class);

	/**
	 * Holder class: the JVM initializes it once, on the first getInstance call, so the single
	 * instance is created lazily without explicit locking.
	 */
	private static class InnerClass{
		private static DataModelOlapCheck instance = new DataModelOlapCheck();
	}

	public static DataModelOlapCheck getInstance() {
		return InnerClass.instance;
	}

	private DataModelOlapCheck() {
	 }


	public void checkAlreadyUsedDimen(DataModelImportParam importParam, DataModelGlobalParam globlaParams) {

		if("3".equals(importParam.getImportType())){
			return;
		}

		// One latch count per member table; each task counts down in finally, so await returns
		// even when a table's check throws, and such errors are only logged.
		final CountDownLatch latch = new CountDownLatch(DataModelConfig.membertable.size());
		// 在提交线程任务前创建 modelCacheHelper
		final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(importParam.getToModelID());
		// Each task writes only under its own table key in the shared concurrent map, so the tasks
		// do not touch each other's sets.
		for(String table : DataModelConfig.membertable){
			EpmThreadPools.CommPools.submit(()->{
				try {
					doCheckAlreadyUsedDimen(table, modelCacheHelper, importParam, globlaParams);
				} catch (Exception e1) {
					log.error(String.format("[%s]_DataModelOlapCheck_error!",table),e1);
				}finally {
					latch.countDown();
				}
				return "";
			});
		}
		try {
			// Blocks the caller until every table task has finished; an interrupt is rethrown as
			// KDBizException.
			latch.await();
		} catch (InterruptedException e) {
			log.error("getExamDims_MianSubThread_interrupted!",e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	/**
	 * Checks one member table; results accumulate in the table's set inside
	 * getJsonDimMemberIsAreadyUsed, which other tasks and later steps read concurrently.
	 */
	@SuppressWarnings("unchecked")
	private void doCheckAlreadyUsedDimen(String tableName, IModelCacheHelper modelCacheHelper, DataModelImportParam importParam, DataModelGlobalParam globlaParams){
		if("3".equals(importParam.getImportType())){
			return;
		}

		Map<String, Map<Long, String>> jsonDimNumberMap = globlaParams.getJsonDimNumberMap();
		Map<String, Map<Long, Boolean>> numberIsLeaf = globlaParams.getJsonDimNumberIsLeaf();
		ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> memberIsAreadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();
		Long modelId = importParam.getToModelID();

		Map<Long, String> dimens = jsonDimNumberMap.get(tableName); //tableName -- 《key:fid，value：fnumber》
		if(dimens == null || dimens.size() == 0){
            return;
        }

		Map<Long, Boolean> leafMap = numberIsLeaf.get(tableName);

		// computeIfAbsent on the ConcurrentHashMap creates the set atomically, and
		// CopyOnWriteArraySet allows safe concurrent reads while it is filled.
		CopyOnWriteArraySet<Long> longSet = memberIsAreadyUsed.computeIfAbsent(tableName, k->new CopyOnWriteArraySet<>());//已经使用的成员
		String dimensionNumber = SysDimensionEnum.getEnumByMemberTreeTable(tableName) == null ? "" : SysDimensionEnum.getEnumByMemberTreeTable(tableName);

		// A member table with no system dimension is an error for the whole table, unlike the
		// per-row skips below.
		if(StringUtils.isEmpty(dimensionNumber)){
			throw new KDBizException(String.format(ResManager.loadKDString("表“%1$s”对应的维度不存在。", "DataModelOlapCheck_3", "epm-eb-formplugin", new Object[0]), tableName));
		}

		Map<Long, Set<Long>> memberIdMap = new HashMap<>(16);
		Map<String, Long> jsonNumberToId = new HashMap<>(16);

		Iterator<Map.Entry<Long, String>> entryIterator = dimens.entrySet().iterator();
		while(entryIterator.hasNext()){
			Map.Entry<Long, String> entry = entryIterator.next();
			Long fid = entry.getKey();
			String number = "";
			// Rows of the defined-structure table store "number!dimensionId", e.g. "D01!123" gives
			// number D01, and the dimension number is looked up for id 123 in the file's dimension
			// table; dimensionNumber is reassigned for each such row and the row is skipped when
			// no number is found.
			if(tableName.equalsIgnoreCase("t_eb_structofdefined")){
				number = entry.getValue().split("!")[0];
				dimensionNumber = (String) ((Map<Long, String>) globlaParams.getNumberJsonMap().get("t_eb_dimension")).get(IDUtils.toLong(entry.getValue().split("!")[1]));
				if(StringUtils.isEmpty(dimensionNumber)){
					continue;
				}
			}else{
				number = entry.getValue();
			}

			//跳过空fid及维度表中的fid
			if(fid == null || ((Map<Long, String>) globlaParams.getNumberJsonMap().get("t_eb_dimension")).containsKey(fid)){
				continue;
			}

			// Recorded before the leaf filters, so any number in the file can later be mapped back
			// to its file fid.
			jsonNumberToId.put(number, fid);
			//判断是否叶子节点
			boolean isLeaf = leafMap.get(fid);
			// Only members that are non-leaf in the transfer file go on.
			if (isLeaf){
				continue;
			}

			Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
			if(dimension == null){
				continue;
			}

			Member member = dimension.getStructOfMember(number);//已有模型的成员

			// Keeps only members that are leaf in the target model, so the pair selected is "leaf
			// in target, parent in file".
			if(member == null || !member.isLeaf()){
				continue;
			}

			//按维度记录目标模型中的成员id
			memberIdMap.computeIfAbsent(member.getDimension().getId(), k->new HashSet<>(16)).add(member.getId());

		}

		// Grouping by dimension id allows one quote check per dimension rather than one per
		// member.
		for(Map.Entry<Long, Set<Long>> entry : memberIdMap.entrySet()){
			Long dimenId = entry.getKey();
			Set<Long> memberIdSet = entry.getValue();
			if(CollectionUtils.isEmpty(memberIdSet)){
				continue;
			}

			Dimension dimension = modelCacheHelper.getDimension(dimenId);
			if(dimension == null){
				continue;
			}

			// The quote check returns target-model member ids, which are translated back to file
			// fids before being recorded.
			CheckQuote checkQuote = QuoteBuilder.build(modelId, dimenId, memberIdSet);
			Set<Long> quoteSet = MemberQuote.get().checkDataQuote(checkQuote);
			if(CollectionUtils.isNotEmpty(quoteSet)) {

				Set<Long> transJsonIdSet = transJsonMemberNumberSet(quoteSet, modelCacheHelper, dimension.getNumber(), jsonNumberToId, checkQuote.getViewId());

				for(Long memberId : transJsonIdSet){
					// The chain map for the table may be missing; addSubMemberIds then adds
					// nothing.
					addSubMemberIds((Map<Long, Long>) globlaParams.getJsonDimParentAndMember().get(tableName), longSet, memberId);
				}

			}
		}
		// Frees the per-call lookup map; it is never shared outside this method.
		jsonNumberToId.clear();
	}
	/**
	 * 将被引用的成员ID转换为编号，再映射为传输文件中的fid
	 */
	private Set<Long> transJsonMemberNumberSet(Set<Long> quoteSet, IModelCacheHelper modelCacheHelper, String dimenNumber, Map<String, Long> jsonNumberToId, Long viewId) {
		// Capacity is sized above the expected count so the set does not resize while filling.
		Set<String> tmpNumberSet = new HashSet<>((int)(quoteSet.size()*1.75+1));
		for(Long quoteId : quoteSet){
			// Members are resolved in the view returned by the quote check, so the same id is read
			// in the view the check used.
			Member member = modelCacheHelper.getMember(dimenNumber, viewId, quoteId);
			if(member!=null){
				tmpNumberSet.add(member.getNumber());
			}
		}
		if(CollectionUtils.isEmpty(tmpNumberSet)){
			return new HashSet<>(0);
		}
		// Numbers not present in the file are dropped; e.g. quoted member A1 yields fid 55 only if
		// the file mapped A1 to 55.
		return tmpNumberSet.stream().filter(number -> IDUtils.isNotNull(jsonNumberToId.get(number)))
				.map(number -> jsonNumberToId.get(number)).collect(Collectors.toSet());
	}

	/**
	 * Walks a chain rather than a tree: each id maps to at most one next id. With map {1->2, 2->3}
	 * and memberId 1, the ids 1, 2 and 3 are added.
	 */
	private void addSubMemberIds(Map<Long, Long> parentAndMember, Set<Long> targetSet, Long memberId){
		if(parentAndMember == null || parentAndMember.size() == 0){
            return;
        }

		if(!IDUtils.isNotNull(memberId)){
            return;
        }
		// Because targetSet is the shared per-table set, the walk also stops at ids added by
		// earlier walks.
		if(targetSet.contains(memberId)){//防止循环处理
            return;
        }

		targetSet.add(memberId);
		Long childrenId = parentAndMember.get(memberId);//取子节点
		if(childrenId == null){
            return;
        }

		addSubMemberIds(parentAndMember, targetSet, childrenId);
	}

	/**
	 * 检查科目数据集是否被修改
	 * 如果目标体系已存在相同编号的科目成员，但数据集发生变化，需要抛出错误拒绝导入
	 */
	public void checkAccountDatasetChanged(DataModelImportParam importParam,
			DataModelGlobalParam globlaParams,
			Map<String, TableEntity> tableEntitys) {

		if ("3".equals(importParam.getImportType())) {
			return;
		}

		// 开关打开时跳过检查
		if (LogSignHelper.needLog("ModelImport_checkAccountDatasetChanged", "NoNeed")) {
			return;
		}
		Long modelId = importParam.getToModelID();
		if (IDUtils.isNull(modelId)) {
			return;
		}

		// 检查是否为BGMD结构类型
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// Only models whose isModelByBGMD is true are checked; others return with no error.
		Model modelObj = modelCacheHelper.getModelobj();

		if (modelObj == null || !modelObj.isModelByBGMD()) {
			return;
		}

		// 获取需要更新科目编号的Map
		Map<String, Map<Long, Long>> needUpdateNumberMap = globlaParams.getNeedUpdateNumberMap();
		if (needUpdateNumberMap == null) {
			return;
		}
		// Maps file account ids to the ids of members already in the target database; only these
		// existing members are compared.
		Map<Long, Long> accountUpdateMap = needUpdateNumberMap.get("t_eb_structofaccount");
		if (accountUpdateMap == null || accountUpdateMap.isEmpty()) {
			return;
		}

		// 从数据库查询当前科目的数据集
		Map<Long, Long> dbDatasetMap = queryAccountDatasetFromDB(modelId);


		// 从JSON文件解析科目的数据集（需要映射后比较）
		Map<Long, Long> jsonDatasetMap = parseAccountDatasetFromJson(importParam, globlaParams, tableEntitys);

		// 获取数据集的id2num映射
		Map<Long, Long> datasetNumberMap = needUpdateNumberMap.get("t_eb_dataset");
		// 获取数据集的PKID映射
		Map<String, Map<Long, Long>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();
		Map<Long, Long> datasetPkidMap = needUpdatePKIDMap != null ? needUpdatePKIDMap.get("t_eb_dataset") : null;

		// 检查已存在的科目数据集是否被修改
		List<String> changedMembers = new ArrayList<>();
		// Each existing account is looked up on both sides: by file id in the parsed file and by
		// target id in the database map.
		for (Map.Entry<Long, Long> entry : accountUpdateMap.entrySet()) {
			Long jsonOldId = entry.getKey();
			Long dbId = entry.getValue();
			Long jsonDatasetId = jsonDatasetMap.get(jsonOldId);
			Long dbDatasetId = dbDatasetMap.get(dbId);

			// 将JSON中的数据集ID映射到目标库ID后再做比较
			Long mappedJsonDatasetId = mapDatasetId(jsonDatasetId, datasetNumberMap, datasetPkidMap);
			// A missing dataset on either side is not treated as a change. E.g. file dataset 10
			// mapped to 20 with database 20 passes; database 30 records the member.
			if (IDUtils.isNotNull(mappedJsonDatasetId) && IDUtils.isNotNull(dbDatasetId) && !mappedJsonDatasetId.equals(dbDatasetId)) {
				String memberNumber = getMemberNumber(modelCacheHelper, dbId);
				changedMembers.add(memberNumber);
			}
		}

		// All differing members are gathered first so one exception lists them all, joined by
		// commas.
		if (!changedMembers.isEmpty()) {
			String members = String.join(",", changedMembers);
			throw new EpmBizException(ResManager.loadResFormat("科目成员“%1$s”的数据集在目标体系中已存在但被修改，不允许修改已有科目成员的数据集，请检查传输文件。", "DataModelOlapCheck_4", "epm-eb-formplugin", new Object[] {members}));
		}
	}

	/**
	 * 从数据库查询科目的数据集
	 * @return Map<科目ID, 数据集ID>
	 */
	private Map<Long, Long> queryAccountDatasetFromDB(Long modelId) {
		Map<Long, Long> result = new HashMap<>(64);
		// try-with-resources closes the DataSet; the SQL already drops null datasets and the loop
		// also skips null ids.
		try (DataSet ds = DB.queryDataSet("checkAccountDataset", DBRoute.of("epm"),
				"select fid, fdataset from t_eb_structofaccount where fmodelid = ? and fdataset is not null",
				new Object[] { modelId })) {
			if (ds != null) {
				for (Row row : ds) {
					Long fid = row.getLong("fid");
					Long fdataset = row.getLong("fdataset");
					if (IDUtils.isNotNull(fid) && IDUtils.isNotNull(fdataset)) {
						result.put(fid, fdataset);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 从JSON文件解析科目的数据集
	 * @return Map<科目旧ID, 数据集旧ID>
	 */
	private Map<Long, Long> parseAccountDatasetFromJson(
			DataModelImportParam importParam, DataModelGlobalParam globlaParams, Map<String, TableEntity> tableEntitys) {
		Map<Long, Long> result = new HashMap<>(64);

		String tableName = "t_eb_structofaccount";
		String formId = "epm_accountmembertree";
		TableEntity tableEntity = tableEntitys.get(tableName);
		if (tableEntity == null) {
			return result;
		}

		// Data files for the account table are found through the import index; an empty list means
		// no file datasets, so nothing is compared.
		List<String> dataFiles = DataModelReadJsonFile.getInstance().getTableDataFiles(importParam.getIndexObject(), formId, tableName);
		if (CollectionUtils.isEmpty(dataFiles)) {
			return result;
		}

		Set<String> columns = tableEntity.getColumns();
		if (columns == null) {
			return result;
		}

		for (String fileName : dataFiles) {
			File datFile = new File(importParam.getTmpDir(), fileName);
			try {
				String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
				// Each file's text goes through getEncryptJson; a null result skips that file.
				Object dataJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(encodeStr);
				if (dataJsonStr == null) {
					continue;
				}

				JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
				for (int i = 0; i < fileArr.size(); i++) {
					JSONObject row = fileArr.getJSONObject(i);
					// Rows with a "fathertable" key are skipped, so only account rows are read.
					if (row == null || row.size() <= 0 || row.containsKey("fathertable")) {
						continue;
					}

					// Field values are read by column name against the table's column set.
					Long fid = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(row, "FID", columns));
					String fdatasetStr = DataModelCommon.getInstance().getFieldValueFromJson(row, "FDATASET", columns);

					if (IDUtils.isNotNull(fid) && StringUtils.isNotEmpty(fdatasetStr)) {
						try {
							// A dataset value that is not a number leaves the account out of the
							// map, which the caller treats as no change.
							Long fdataset = Long.parseLong(fdatasetStr);
							result.put(fid, fdataset);
						} catch (NumberFormatException e) {
							// 数据集ID转换失败，忽略
						}
					}
				}
			} catch (IOException e) {
				// An unreadable file is logged and skipped; the other files are still parsed.
				log.error("parseAccountDatasetFromJson error", e);
			}
		}
		// If a fid appears in several files, the value read last is kept.
		return result;
	}

	/**
	 * 将JSON文件中的数据集ID映射到目标库ID
	 * @param sourceDatasetId JSON中的源数据集ID
	 * @param datasetNumberMap 数据集 id2num 映射（fid(source) -> fid(target)）
	 * @param datasetPkidMap 数据集 PKID 映射（PKID(source) -> PKID(target)）
	 * @return 映射后的目标库数据集ID，映射不到返回原始ID
	 */
	private Long mapDatasetId(Long sourceDatasetId, Map<Long, Long> datasetNumberMap, Map<Long, Long> datasetPkidMap) {
		// The number mapping wins over the PKID mapping: with {100->200} and {100->300}, id 100
		// returns 200; with neither entry it returns 100 unchanged.
		if (IDUtils.isNull(sourceDatasetId)) {
			return null;
		}
		// 1. 优先从 idnum 映射获取
		if (datasetNumberMap != null && datasetNumberMap.containsKey(sourceDatasetId)) {
			return datasetNumberMap.get(sourceDatasetId);
		}
		// 2. 从 PKID 映射获取
		if (datasetPkidMap != null && datasetPkidMap.containsKey(sourceDatasetId)) {
			return datasetPkidMap.get(sourceDatasetId);
		}
		// 3. 映射不到，返回原始ID
		return sourceDatasetId;
	}

	/**
	 * 获取科目成员的显示文本
	 */
	private String getMemberNumber(IModelCacheHelper modelCacheHelper, Long dbMemberId) {
		// Falls back to the id as text when the account dimension or member is not in the cache,
		// so the error message always names something.
		Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
		if (accountDim != null) {
			Member member = accountDim.getStructOfMember(dbMemberId);
			if (member != null) {
				return member.getNumber();
			}
		}
		return String.valueOf(dbMemberId);
	}

}
