/*
 * Finds the budget control records that match one data cell and turns them into source document
 * items for data tracing. queryControlRecords checks its inputs and passes to doQuery. doQuery
 * picks the record table: a fixed table for EB models, or for business models a table derived from
 * the dataset's business model and limited to its control dimensions. resolveMemberIds then turns
 * member numbers into ids, expanding parent members into their detail members, and buildQuerySql
 * adds one filter per dimension. After the query, separate batch lookups fill in bill type names,
 * user names and fallback applicants, and buildSourceDocItems assembles the items and sorts them
 * by date. resolveMemberIds and buildQuerySql apply the same dimension exclusions, so every
 * dimension that gets resolved can also get a SQL filter.
 */
package kd.epm.eb.formplugin.datatrace.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.datatrace.dto.shared.SourceDocItem;
import kd.epm.eb.formplugin.datatrace.scope.DataTraceBaseInfo;

/**
 * 查询数据追溯的控制记录。
 * <p>
 * 基于数据集查询命中的控制账表，将每个控制维度的成员进行展开再传入查询，更容易命中。
 */
public class DataTraceControlHelper {

	private static final Log log = LogFactory.getLog(DataTraceControlHelper.class);

	// 不参与成员过滤的系统维度集合
	private static final Set<String> EXCLUDED_DIM_NUMBERS = new HashSet<>(Arrays.asList(
			SysDimensionEnum.Version.getNumber(),
			SysDimensionEnum.ChangeType.getNumber(),
			SysDimensionEnum.AuditTrail.getNumber(),
			SysDimensionEnum.DataType.getNumber()));

	/**
	 * 单据申请人字段：优先 applier，其次 creator。
	 */
	private static final String APPLIER_FIELD = "applier";
	/**
	 * Used only when the bill entity has no applier property; both names are matched
	 * case-insensitively against the entity's property names.
	 */
	private static final String CREATOR_FIELD = "creator";
	/**
	 * Holds only static methods, so no instances are created.
	 */
	private DataTraceControlHelper() {
	}

	/**
	 * 查询控制记录列表。
	 *
	 * @param baseInfo 数据追溯基础信息（含 modelId、memInfoMap）
	 * @param datasetId 数据集 ID（非 EB 模型时用于获取业务模型）
	 * @param memInfoMap 维度编码 -> 成员编码，若为 null/empty 则使用 baseInfo.getMemInfoMap()
	 * @return 控制记录转 SourceDocItem 列表；无模型/无维度/无表/未命中返回空列表
	 */
	public static List<SourceDocItem> queryControlRecords(DataTraceBaseInfo baseInfo, long datasetId, Map<String, String> memInfoMap) {
		// Returns an immutable empty list here and on every other early exit, so callers must not
		// add to the result.
		if (baseInfo == null || baseInfo.getModelId() == null) {
			return Collections.emptyList();
		}
		long modelId = baseInfo.getModelId();
		Map<String, Long> viewMap = baseInfo.getViewMap();
		// A caller map that is null or empty falls back to the base info's map, so an empty
		// argument never means "no members".
		Map<String, String> effectiveMemInfoMap = (memInfoMap != null && !memInfoMap.isEmpty()) ? memInfoMap : baseInfo.getMemInfoMap();
		if (effectiveMemInfoMap == null || effectiveMemInfoMap.isEmpty()) {
			return Collections.emptyList();
		}

		// The model cache supplies the dimension list, member lookup and detail-member expansion
		// that the later steps rely on.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		if (modelCache == null) {
			return Collections.emptyList();
		}
		// datasetId is boxed to Long here and is read only on the business model path.
		return doQuery(modelId, datasetId, modelCache, viewMap, effectiveMemInfoMap);
	}

	private static List<SourceDocItem> doQuery(long modelId, Long datasetId,
											   IModelCacheHelper modelCache, Map<String, Long> viewMap,
											   Map<String, String> memInfoMap) {
		// A missing model object counts as not EB, so such a model goes through the business model
		// path.
		boolean isEb = modelCache.getModelobj() != null && modelCache.getModelobj().isModelByEB();

		// 1. EB 模型：使用单一表 t_eb_bgcontrolrecord；业务建模：需要关联业务模型获取控制维度并计算表名
		final String crTable;
		Set<Long> controlDimIds = null;
		if (isEb) {
			crTable = "t_eb_bgcontrolrecord";
		} else {
			// A null or zero business model id means the dataset cannot be tied to a control
			// setup, so nothing is queried.
			Long busModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
			if (busModelId == null || busModelId == 0L) {
				log.warn("DataTraceControlHelper: modelIdnull");
				return Collections.emptyList();
			}
			DynamicObject ctrlDim = BgControlUtils.queryControlDimension(modelId, busModelId);
			if (ctrlDim == null) {
				log.warn("DataTraceControlHelper: ctrlDimnull");
				return Collections.emptyList();
			}
			// The control dimension may belong to another business model, so it is loaded again by
			// that model's id before its dimensions are read.
			Long ctrlBusModelId = BgControlUtils.getControlDimensionBusModelId(ctrlDim);
			// 按控制维度所属的业务模型重新查询控制维度
			ctrlDim = BgControlUtils.queryControlDimension(modelId, ctrlBusModelId);
			if (ctrlDim == null) {
				log.warn("DataTraceControlHelper: ctrlDimnull");
				return Collections.emptyList();
			}
			// These dimension ids limit both member resolution and the SQL filters to control
			// dimensions.
			controlDimIds = BgControlUtils.getControlDimension(ctrlDim);
			if (controlDimIds == null || controlDimIds.isEmpty()) {
				log.warn("DataTraceControlHelper: controlDimIdsnull");
				return Collections.emptyList();
			}
			// The table name is computed from the dataset's business model, not from
			// ctrlBusModelId.
			crTable = BgControlUtils.getBgControlRecordTable(modelId, busModelId);
		}

		// A record table that does not exist yet ends the query with no results and no error.
		if (!SqlBatchUtils.hasTable(crTable)) {
			log.info("DataTraceControlHelper: crTable null");
			return Collections.emptyList();
		}

		// 2. 解析成员 ID：展开父成员为下级明细成员
		Map<String, List<Long>> memberIdMap = resolveMemberIds(modelCache, viewMap, memInfoMap, isEb, controlDimIds);
		// With no resolved members the SQL would filter only by model id, so the query stops early
		// instead.
		if (memberIdMap.isEmpty()) {
			return Collections.emptyList();
		}

		// 3. 构建动态 SQL 并执行查询
		SqlBuilder sql = buildQuerySql(crTable, modelId, modelCache, memberIdMap, viewMap, isEb, controlDimIds);
		// Each returned row is already one document, because the SQL groups by business id and
		// entity number.
		List<RawControlRecord> records = executeQuery(sql);
		if (records.isEmpty()) {
			return Collections.emptyList();
		}

		// 4. 收集所有 entityNumber，批量查询单据类型名称
		Set<String> entityNumbers = records.stream()
				.map(r -> r.entityNumber)
				.collect(Collectors.toSet());
		Map<String, String> billTypeNames = queryBillTypeNames(entityNumbers);

		// 5. 批量查询创建人用户名称
		Map<Long, String> userNames = queryUserNames(records);
		
		// 6. 批量查询单据申请人名称（从各单据表的 applier/creator 字段，作为最终的 fallback）
		Map<String, Map<String, String>> billApplicantNames = queryBillApplicantNames(records, userNames);

		// 7. 组装结果
		return buildSourceDocItems(records, billTypeNames, userNames, billApplicantNames);
	}

	/**
	 * 将 memInfoMap（维度编码->成员编码）解析为 memberIdMap（维度编码->成员 ID 列表），
	 * 并展开父成员为下级明细成员
	 */
	private static Map<String, List<Long>> resolveMemberIds(IModelCacheHelper modelCache,
														   Map<String, Long> viewMap,
														   Map<String, String> memInfoMap,
														   boolean isEb,
														   Set<Long> controlDimIds) {
		// The loop skips the excluded system dimensions, skips non-control dimensions outside EB,
		// and skips dimensions absent from memInfoMap.
		List<Dimension> dimensions = modelCache.getDimensionList();
		Map<String, List<Long>> memberIdMap = new HashMap<>(dimensions.size());

		for (Dimension dimension : dimensions) {
			String dimNumber = dimension.getNumber();
			if (EXCLUDED_DIM_NUMBERS.contains(dimNumber)) {
				continue;
			}
			// 非 EB 模型只保留控制维度
			if (!isEb && controlDimIds != null && !controlDimIds.contains(dimension.getId())) {
				continue;
			}

			String memNumber = memInfoMap.get(dimNumber);
			if (memNumber == null) {
				continue;
			}
			// With no view map, or no entry for this dimension, the member is looked up with a
			// null view id.
			Long viewId = viewMap != null ? viewMap.get(dimNumber) : null;
			// 按成员编码 + 视图从缓存中取成员
			Member member = modelCache.getMember(dimNumber, viewId, memNumber);
			// EB 模型跳过没有上级的成员
			if (member == null || (member.getParentId() == null || member.getParentId() == 0L) && isEb) {
				// Because && binds tighter than ||, the skip applies when the member is missing,
				// or when it has no parent in an EB model; for example, an EB root member with
				// parentId 0 is skipped, so that dimension adds no filter, while a business model
				// root member is kept.
				continue;
			}

			List<Long> resolvedIds = new ArrayList<>();

			// A leaf contributes its own id; a parent is replaced by its detail members, because
			// records store detail-level member ids.
			if (member.isLeaf()) {
				// 叶子成员直接使用
				resolvedIds.add(member.getId());
			} else {
				// 父成员，展开为所有下级明细成员
				List<Member> children = modelCache.getDetailChildren(member);
				// For example, a parent with three detail members yields three ids, which later
				// become an IN condition.
				if (children != null && !children.isEmpty()) {
					resolvedIds.addAll(children.stream().map(BaseCache::getId).collect(Collectors.toList()));
				} else {
					// 展开失败时降级使用父成员 ID
					resolvedIds.add(member.getId());
				}
			}

			// Every branch above adds at least one id, so each dimension that reaches this point
			// gets an entry.
			if (!resolvedIds.isEmpty()) {
				memberIdMap.put(dimNumber, resolvedIds);
			}
		}
		return memberIdMap;
	}

	/**
	 * 构建控制记录查询 SQL。
	 * 从 fbizid、fentitynumber、fbiznumber 查询，按（fbizid、fentitynumber）去重。
	 */
	private static SqlBuilder buildQuerySql(String crTable, long modelId,
											IModelCacheHelper modelCache,
											Map<String, List<Long>> memberIdMap,
											Map<String, Long> viewMap,
											boolean isEb,
											Set<Long> controlDimIds) {
		// Grouping by business id and entity number collapses the several records of one document
		// into one row; max() picks one value per column for that document.
		SqlBuilder sql = new SqlBuilder();
		// 使用聚合函数：单据编号、创建时间保留代表值，申请人由 creatorId 转换得到
		sql.append("select fbizid, fentitynumber, max(fbiznumber) as fbiznumber, max(fcreatetime) as fcreatetime, max(fcreatorid) as fcreatorid from ");
		sql.append(crTable);
		// The model id is bound as a parameter rather than joined into the SQL text.
		sql.append(" where fmodelid = ?", modelId);

		List<Dimension> dimensions = modelCache.getDimensionList();
		// EB tables and business model tables use different column names for the same dimension,
		// so the column map depends on the model type.
		Map<String, String> fieldMap = isEb
				? BgControlRecordUtils.getRecordFields()
				: BgControlRecordUtils.getBgMdRecordFields();

		// The same skips as in resolveMemberIds are repeated, and dimensions without resolved ids
		// add no condition.
		for (Dimension dimension : dimensions) {
			String dimNumber = dimension.getNumber();
			if (EXCLUDED_DIM_NUMBERS.contains(dimNumber)) {
				continue;
			}
			// 非 EB 模型只保留控制维度
			if (!isEb && controlDimIds != null && !controlDimIds.contains(dimension.getId())) {
				continue;
			}

			List<Long> resolvedIds = memberIdMap.get(dimNumber);
			if (resolvedIds == null || resolvedIds.isEmpty()) {
				continue;
			}

			String field;
			// User-defined dimensions get their id column from the dimension itself, not from the
			// fixed field map.
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				field = BgControlUtils.getUserDefinedIdField(dimension);
			} else {
				field = fieldMap.get(dimNumber);
			}

			// A dimension with no mapped column is left out, so the query is less narrow than the
			// members alone would make it.
			if (field == null) {
				continue;
			}

			sql.append(" and ");
			// One id gives "field = ?"; for example, ids 11, 12 and 13 give an IN list over those
			// three values.
			if (resolvedIds.size() == 1) {
				sql.append(field + " = ?", resolvedIds.get(0));
			} else {
				sql.appendIn(field, new ArrayList<>(resolvedIds));
			}
		}
		// 按 fbizid、fentitynumber 分组去重
		sql.append(" group by fbizid, fentitynumber");
		return sql;
	}

	/**
	 * 执行 SQL 查询并解析结果。
	 */
	private static List<RawControlRecord> executeQuery(SqlBuilder sql) {
		List<RawControlRecord> records = new ArrayList<>();
		// try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet ds = DB.queryDataSet("queryControlRecords4Trace", BgBaseConstant.epm, sql)) {
			for (Row row : ds) {
				RawControlRecord record = new RawControlRecord();
				record.bizId = row.getString("fbizid");
				record.bizNumber = row.getString("fbiznumber");
				record.entityNumber = row.getString("fentitynumber");
				record.createTime = row.getDate("fcreatetime");
				record.creatorId = row.getLong("fcreatorid");

				// Rows without a business id or entity number are dropped, because both values are
				// used as map keys in the later lookups.
				if (record.bizId != null && record.entityNumber != null) {
					records.add(record);
				}
			}
		}
		return records;
	}

	/**
	 * 通过 entityNumber 批量查询单据类型名称。
	 */
	private static Map<String, String> queryBillTypeNames(Set<String> entityNumbers) {
		// Numbers not found in eb_structofbill get no entry here; buildSourceDocItems then shows
		// the entity number itself.
		Map<String, String> nameMap = new HashMap<>();
		if (entityNumbers == null || entityNumbers.isEmpty()) {
			return nameMap;
		}

		QFilter filter = new QFilter("number", "in", entityNumbers);
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(
				"eb_structofbill", "name, number", filter.toArray());
		if (objs != null) {
			for (DynamicObject obj : objs.values()) {
				String number = obj.getString("number");
				String name = obj.getString("name");
				if (number != null) {
					// A blank name falls back to the number, so a label is always present for a
					// found bill type.
					nameMap.put(number, name != null ? name : number);
				}
			}
		}
		return nameMap;
	}

	/**
	 * 按 creatorId 批量查询用户名称
	 */
	private static Map<Long, String> queryUserNames(List<RawControlRecord> records) {
		Set<Long> creatorIds = new HashSet<>();
		for (RawControlRecord record : records) {
			// Null and zero creator ids are left out of the user lookup; such records depend on
			// the bill table fallback.
			if (record.creatorId != null && record.creatorId != 0L) {
				creatorIds.add(record.creatorId);
			}
		}

		if (creatorIds.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<Long, String> userNames = new HashMap<>(creatorIds.size());
		QFilter filter = new QFilter("id", "in", creatorIds);
		Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
				"bos_user", "name", new QFilter[]{filter});
		if (userMap != null) {
			for (DynamicObject obj : userMap.values()) {
				Long id = obj.getLong("id");
				String name = obj.getString("name");
				if (id != null) {
					// A user without a name is shown by their id as text.
					userNames.put(id, name != null ? name : id.toString());
				}
			}
		}
		return userNames;
	}

	/**
	 * 批量查询单据申请人名称（从各单据表的 applier 或 creator 字段，作为最终的 fallback）
	 */
	private static Map<String, Map<String, String>> queryBillApplicantNames(List<RawControlRecord> records,
																			Map<Long, String> userNames) {
		// 按 entityNumber 分组，收集需要从单据表查询申请人的 bizId
		Map<String, Set<String>> pendingBills = new HashMap<>();
		for (RawControlRecord record : records) {
			// A record needs the fallback when its creator id is missing, zero or not found among
			// users; the ids are grouped by entity so each bill table is loaded once.
			if (record.creatorId == null || record.creatorId == 0L || !userNames.containsKey(record.creatorId)) {
				pendingBills.computeIfAbsent(record.entityNumber, k -> new HashSet<>()).add(record.bizId);
			}
		}
		
		Map<String, Map<String, String>> result = new HashMap<>();
		if (pendingBills.isEmpty()) {
			return result;
		}
		
		// 批量查询各单据表的 applier 或 creator 字段
		for (Map.Entry<String, Set<String>> entry : pendingBills.entrySet()) {
			String entityNumber = entry.getKey();
			Set<String> bizIds = entry.getValue();
			// An error for one entity type is logged and that type is skipped; the other types are
			// still processed.
			try {
				// A new empty object is created only to read the entity's metadata: its property
				// names and primary key.
				DynamicObject sampleObj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
				DataEntityPropertyCollection properties = sampleObj.getDataEntityType().getProperties();
				String creatorField = null;
				// applier is preferred over creator when the entity has both properties.
				if (properties.stream().anyMatch(f -> APPLIER_FIELD.equalsIgnoreCase(f.getName()))) {
					creatorField = APPLIER_FIELD;
				}else if(properties.stream().anyMatch(f -> CREATOR_FIELD.equalsIgnoreCase(f.getName()))){
					creatorField = CREATOR_FIELD;
				}

				// An entity with neither property gets no entry, so its applicant stays null.
				if (creatorField == null) {
					continue;
				}
				String pkName = sampleObj.getDataEntityType().getPrimaryKey().getName();
				QFilter filter = new QFilter(pkName, "in", bizIds);
				Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(
						entityNumber, pkName + "," + creatorField, filter.toArray());
				Map<String, String> applicantMap = new HashMap<>();
				if (objs != null) {
					for (DynamicObject obj : objs.values()) {
						DynamicObject applierObj = obj.getDynamicObject(creatorField);
						if (applierObj != null) {
							String applierName = applierObj.getString("name");
							// The key is the primary key converted to a string, so that it matches
							// the string bizId read from the control record.
							String pkValue = String.valueOf(obj.getLong(pkName));
							if (applierName != null) {
								applicantMap.put(pkValue, applierName);
							}
						}
					}
				}
				if (!applicantMap.isEmpty()) {
					result.put(entityNumber, applicantMap);
				}
			} catch (Exception e) {
				// 忽略错误，继续处理其他单据类型
				log.warn("DataTraceControlHelper: entityNumber=" + entityNumber, e);
			}
		}
		return result;
	}

	/**
	 * 将原始记录组装为 SourceDocItem 列表。
	 */
	private static List<SourceDocItem> buildSourceDocItems(List<RawControlRecord> records,
														   Map<String, String> billTypeNames,
														   Map<Long, String> userNames,
														   Map<String, Map<String, String>> billApplicantNames) {
		List<SourceDocItem> items = new ArrayList<>(records.size());
		// The format is created for each call rather than shared; its fixed-width layout also
		// makes the formatted strings sort in date order.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (RawControlRecord record : records) {
			SourceDocItem item = new SourceDocItem();
			item.setId(record.bizId);
			item.setDocTypeNum(record.entityNumber);
			// An entity number with no known bill type name is shown as the number itself.
			item.setDocType(billTypeNames.getOrDefault(record.entityNumber, record.entityNumber));
			item.setDocCode(record.bizNumber);
			item.setDate(record.createTime != null ? dateFormat.format(record.createTime) : null);
			// 申请人：优先从 creatorId 转换得到，否则从单据表的申请人字段查询结果中取
			String applicant = null;
			// The user name from the creator id wins; the bill table applicant is read only when
			// that lookup gives nothing.
			if (record.creatorId != null && record.creatorId != 0L) {
				applicant = userNames.get(record.creatorId);
			}
			if (applicant == null) {
				Map<String, String> applicantMap = billApplicantNames.get(record.entityNumber);
				if (applicantMap != null) {
					applicant = applicantMap.get(record.bizId);
				}
			}
			item.setApplicant(applicant);
			items.add(item);
		}
		// 按日期降序（新数据在前，无日期的排在最后）
		items.sort((a, b) -> {
			// Items without a date sort after all dated items, and two undated items count as
			// equal.
			if (a.getDate() == null && b.getDate() == null) {
				return 0;
			}
			if (a.getDate() == null) {
				return 1;
			}
			if (b.getDate() == null) {
				return -1;
			}
			// The strings are compared with b first, so later times come first; this works because
			// every date string has the same fixed-width layout.
			return b.getDate().compareTo(a.getDate());
		});
		return items;
	}

	/**
	 * 内部辅助类：暂存查询到的原始控制记录数据。
	 */
	private static class RawControlRecord {
		/**
		 * Kept as a string so it matches the bill applicant map keys without conversion.
		 */
		String bizId;
		String bizNumber;
		String entityNumber;
		Date createTime;
		/**
		 * A null or zero value sends the record to the bill table lookup for its applicant.
		 */
		Long creatorId;
	}

}
