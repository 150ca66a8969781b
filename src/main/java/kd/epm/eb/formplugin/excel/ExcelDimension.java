/*
 * Answers data lookups about planning models: each public method takes a parameter map or an id,
 * queries the platform ORM, the model cache or the epm database, and flattens the rows into plain
 * maps or Excel* entity objects for the caller. The methods are independent entry points with no
 * instance fields, so results depend only on their arguments and stored data. Shared pieces are
 * the static logger, an optional "yyyy-MM-dd HH:mm:ss" modification-time filter parsed in three
 * places, and the per-model cache from ModelCacheContext. getMemberByModelId chains into
 * getViewMember when one dimension is asked for, and getCslSchemeByModelId flattens the
 * per-dimension map built by getCslScheme.
 */
package kd.epm.eb.formplugin.excel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelBizModelEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeAssignEntity;
import kd.epm.eb.formplugin.excel.formula.ExcelQueryValue;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ExcelDimension {
	
	/**
	 * Shared by every method, both for the begin_/suc_ trace markers written through
	 * ExcelApiCommon.doLog and for logging date strings that fail to parse.
	 */
	private static Log log = LogFactory.getLog(ExcelDimension.class);
	
	/**
	 * Builds one map per model the current user may reach, restricted to reporttype "7", with Id,
	 * Name, Number, ShowNumber and an IsAdmin flag. A null map returns null rather than an empty
	 * list, so callers must handle both.
	 */
	public Object getModelList(Map<String, Object> param) 
	{
		ExcelApiCommon.doLog("begin_getModelList:",log);
		if(param==null)
			return null;
		// The permitted model ids are the union of models granted directly to this user and models
		// reached through roles for the BGM application; because ids is a Set, a model found both
		// ways appears once.
		QFilter qUser =new QFilter("user.id", "=", UserUtils.getUserId());
		Set<Long> ids = FunPermissionHelper.getAllHasPermModel(new QFilter[] {qUser});
		ids.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId().longValue(),"epm_model", ApplicationTypeEnum.BGM));
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("id", "in", ids.toArray()));
		qFilters.add(new QFilter("reporttype", "=", "7"));
		// The key here is lower-case "modifytime", unlike the "modifyTime" key read by the member
		// queries. An unparsable value is only logged, the filter is dropped, and every permitted
		// model is returned instead of only recently changed ones.
		if(param.containsKey("modifytime")) 
		{
			 DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		     try {
		    	 qFilters.add(new QFilter("modifytime", ">=",  format.parse (param.get("modifytime").toString())));
		     } catch (ParseException e) {
		    	 log.error(e);}
		       
		}
		// Read once before the loop; IsAdmin for each model is simply membership of its id in this
		// set.
		Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
		DynamicObjectCollection  dys = QueryServiceHelper.query("epm_model", "id,name,shownumber", qFilters.toArray(new QFilter[] {}));
		Map<String,Object> data = null;
		List<Object> modelNameList = new ArrayList<Object>();
		for(DynamicObject dy : dys){
			data = new HashMap<>();
			data.put("Id", dy.getString("id"));
			data.put("Name", dy.getString("name"));
			// Number and ShowNumber both carry the shownumber column, so the plain number field is
			// never sent.
			data.put("Number", dy.getString("shownumber"));
			data.put("ShowNumber", dy.getString("shownumber"));
			data.put("IsAdmin", manageModelIds.contains(dy.getLong("id"))) ;
			modelNameList.add(data);
		}
		ExcelApiCommon.doLog("suc_getModelList:",log);
		return modelNameList;
	}
	
	/**
	 * Loads the business scopes of the model whose id is under the key "Id" (not "modelId" as
	 * elsewhere) and returns Id, Name and Number maps. param must be non-null, since it is read
	 * without a check.
	 */
	public Object getBizScopeList(Map<String, Object> param) 
	{
		ExcelApiCommon.doLog("begin_getBizScopeList:",log);
		Object modelId = param.get("Id");
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("eb_businessmodel",
				"id,number, name", qfBuilder.toArray());
		List<Object> modelNameList = new ArrayList<>(dys.length);
		Map<String,Object> data = null;
		for(DynamicObject dy : dys){
			data = new HashMap<>();
			data.put("Id", dy.getString("id"));
			data.put("Name", dy.getString("name"));
			data.put("Number",dy.getString("number"));
			modelNameList.add(data);
		}
		ExcelApiCommon.doLog("suc_getBizScopeList:",log);
		return modelNameList;
	}
	
	/**
	 * Returns one entity per dataset and dimension pair for the model in "modelId", each repeating
	 * the dataset and its business scope and naming one dimension of the dataset's entry rows;
	 * null when the model has no datasets.
	 */
	public Object getBizModelList(Map<String, Object> param) 
	{
		ExcelApiCommon.doLog("begin_getBizModelList:",log);
		Object modelId = param.get("modelId");
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		DynamicObject[] dys = BusinessDataServiceHelper.load("eb_dataset",
				"id,number, name,businessmodel,entryentity.datasetdim", qfBuilder.toArray());
		if(dys==null || dys.length==0) {return null;}
		List<Object> returns = new ArrayList<>(16);
		List<ExcelBizModelEntity> temp = null;
		ExcelBizModelEntity bizModelObj = null;
		for(DynamicObject dy : dys){
			DynamicObjectCollection dynamicObjects = dy.getDynamicObjectCollection("entryentity");
			// temp is rebuilt for every dataset so the Account check below looks only at that
			// dataset's own dimensions, while returns keeps every row.
			temp = new ArrayList<>(16);
			for(DynamicObject dimension : dynamicObjects) {
				bizModelObj = new ExcelBizModelEntity();
				bizModelObj.setId(dy.getLong("id"));
				bizModelObj.setName(dy.getString("name"));
				bizModelObj.setNumber(dy.getString("number"));
				bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
				bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
				bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
				bizModelObj.setDimensionId(dimension.getLong("datasetdim.id"));
				bizModelObj.setDimensionName(dimension.getString("datasetdim.name"));
				bizModelObj.setDimensionNumber(dimension.getString("datasetdim.number"));
				bizModelObj.setDimensionShortNumber(dimension.getString("datasetdim.shortnumber"));
				temp.add(bizModelObj);
				returns.add(bizModelObj);
			}
			// The check ignores case. Example: a dataset with Entity and Period dimensions yields
			// three rows, the third being the added Account row with dimension id 0 and short
			// number "A"; a dataset already holding "ACCOUNT" gets no extra row.
			if(!temp.stream().anyMatch(e -> e.getDimensionNumber().equalsIgnoreCase("account"))){//补充一个"Account"维度 
				bizModelObj = new ExcelBizModelEntity();
				bizModelObj.setId(dy.getLong("id"));
				bizModelObj.setName(dy.getString("name"));
				bizModelObj.setNumber(dy.getString("number"));
				bizModelObj.setBizScopeId(dy.getLong("businessmodel.id"));
				bizModelObj.setBizScopeName(dy.getString("businessmodel.name"));
				bizModelObj.setBizScopeNumber(dy.getString("businessmodel.number"));
				bizModelObj.setDimensionId(0L);
				bizModelObj.setDimensionName("Account");
				bizModelObj.setDimensionNumber("Account");
				bizModelObj.setDimensionShortNumber("A");
				returns.add(bizModelObj);
			}
		}
		ExcelApiCommon.doLog("suc_getBizModelList:",log);
		return returns;
	}
	
	/**
	 * Lists the dimensions of one business model (id from "bizScopeId") as stored in
	 * t_eb_viewentry, expanding each dimension into one map per view assigned to it by the model's
	 * view groups.
	 */
	public Object getBizModelDimensionList(Map<String, Object> param) 
	{
		ExcelApiCommon.doLog("begin_getBizModelDimensionList:",log);
		List<Object> bizModelDimensionList = new ArrayList<>();
		Long modelId = IDUtils.toLong(param.get("modelId"));
		IModelCacheHelper mocalCache = ModelCacheContext.getOrCreate(modelId);
		Object bizScopeId = param.get("bizScopeId");
		Long bizModelId = IDUtils.toLong(bizScopeId);
		Map<String,List<Long>> viewGroupViewsByBusModel = mocalCache.getViewGroupViewsByBusModel(bizModelId);
		// bizModelId has already passed through IDUtils.toLong, so only a number is concatenated
		// into the SQL text.
		String sql = "select fid,fseq,fdimensionid,fviewid from t_eb_viewentry where fid = "+bizModelId;
		// try-with-resources closes the DataSet even when a row throws.
		try (DataSet ds = DB.queryDataSet("getBizModelDimensionList", DBRoute.of("epm"), sql, null)){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				Long fdimensionid = row.getLong("fdimensionid");
				Dimension dimension = mocalCache.getDimension(row.getLong("fdimensionid"));
				// View groups are keyed by dimension number, not id. A dimension with no views
				// still yields one map, using view id 0.
				List<Long> viewIds = viewGroupViewsByBusModel.get(dimension.getNumber());
				if(CollectionUtils.isEmpty(viewIds)){
					viewIds = new ArrayList<>(1);
					viewIds.add(0L);
				}
				// Example: a dimension with views [11, 12] produces two maps that differ only in
				// viewId and the view fields; every map carries the business model id as Id and
				// the entry's fseq as seq.
				for(Long id : viewIds){
					Map<String, Object> data = new HashMap<>();
					data.put("Id", row.getLong("fid"));
					data.put("dimensionId", fdimensionid);
					data.put("dimensionNumber", dimension.getNumber());
					data.put("dimensionName", dimension.getName());
					data.put("dimensionShortNumber", dimension.getShortNumber());
					data.put("dimensionSeq", dimension.getSeq());
					Long viewId = id;
					data.put("viewId", viewId);
					// When getView finds nothing, viewNumber, viewName and source all become empty
					// strings instead of null.
					View view = dimension.getView(viewId);
					data.put("viewNumber", view != null ? view.getNumber() : "");
					data.put("viewName", view != null ? view.getName() : "");
					data.put("seq", row.getInteger("fseq"));
					data.put("source", view != null ? view.getSource() : "");
					bizModelDimensionList.add(data);
				}
			}
		}
		ExcelApiCommon.doLog("suc_getBizModelDimensionList:",log);
		return bizModelDimensionList;
	}
	
	
	/**
	 * Appends a map for every view of the list except viewId itself, and only when that view also
	 * appears in dimViews. Unlike getBizModelDimensionList, Id holds the view id and seq is fixed
	 * at 1. viewId must be non-null because compareTo is called on it.
	 */
	private void addOtherViews(List<ExcelDimensionViewEntity> viewIds, Long viewId,Long dimensionId,List<Object> bizModelDimensionList,List<Long> dimViews) {
		if((null == viewIds) || (viewIds.size() == 0))return;
		Map<String, Object> data = null;
		for(ExcelDimensionViewEntity view : viewIds){
			if((viewId.compareTo(view.getId()) != 0) && dimViews.contains(view.getId())) {
				data = new HashMap<>();
				data.put("Id", view.getId());
				data.put("dimensionId", dimensionId);
				data.put("viewId", view.getId());
				data.put("viewNumber", view.getNumber());
				data.put("viewName", view.getName());
				data.put("seq",1);
				data.put("source",view.getSource());
				bizModelDimensionList.add(data);
			}
		}
	}
	/**
	 * Linear search by id; isNumber chooses the view number over its name. Returns "" for a null
	 * list or when no view matches.
	 */
	private String getViewNameNumber(List<ExcelDimensionViewEntity> viewIds, Long viewId,boolean isNumber) {
		if(null == viewIds)return "";
		for(ExcelDimensionViewEntity viewid : viewIds) {
			if(viewId.compareTo(viewid.getId())==0) {return isNumber? viewid.getNumber():viewid.getName();}
		}
		return "";
	}
	/**
	 * Returns the id of the first view whose source is 1, or 0L when the list is null or has no
	 * such view.
	 */
	private Long getBaseViewId(List<ExcelDimensionViewEntity> viewIds) {
		if(null == viewIds)return 0L; Long baseviewId = 0L;
		for(ExcelDimensionViewEntity viewid : viewIds) {
			if(viewid.getSource()==1) {baseviewId = viewid.getId(); break;}
		}
		return baseviewId;
	}
	/**
	 * Returns the source of the view whose id equals viewId, or 0 when the list is null or nothing
	 * matches.
	 */
	private int getViewSource(List<ExcelDimensionViewEntity> viewIds, Long viewId) {
		if(null == viewIds)return 0;
		for(ExcelDimensionViewEntity view : viewIds){
			if((viewId.compareTo(view.getId()) == 0))return view.getSource();
		}
		return 0;
	}
	
	/**
	 * Generic single-row lookup: formId names the entity, selectFields is a comma-separated field
	 * list, and qFilter is a list of maps holding property, cp (the compare operator) and value.
	 * Returns null when param is null or no row matches; a present param must contain a non-null
	 * qFilter list.
	 */
	public Object getDynamicObject(Map<String, Object> param) 
	{
		if(param == null) return null;
		String entityName = (String) param.get("formId");
		String selectFields = (String) param.get("selectFields");
		List<QFilter> qFilter = new ArrayList<>(10);
		List<Map<String, Object>> filters = (List<Map<String, Object>>) param.get("qFilter");
		for (Map<String, Object> item : filters) {
			qFilter.add(new QFilter(item.get("property").toString(), item.get("cp").toString(),item.get("value")));
		}
		DynamicObject dy= QueryServiceHelper.queryOne(entityName, selectFields, qFilter.toArray(new QFilter[] {}));
		if(dy != null)
		{
			Map<String, Object> data = new HashMap<>(16);
			// Result keys are the trimmed field names. Example: "id, name" gives the keys "id" and
			// "name", each read from the row under the same trimmed name.
			for(String item : selectFields.split(","))
			{
				data.put(item.trim(), dy.get(item.trim()));
			}
			return data;
		}
		return null;
	}
	
	/**
	 * Walks the model's dimensions (or only the one in "dimensionId"), reads each dimension's
	 * members from the entity named in its membermodel column, and returns them all in one list;
	 * for a single requested dimension, view members are appended afterwards.
	 */
	public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) 
	{
		List<ExcelDimMemberEntity> members=new ArrayList<>();
		// dimNumber ends up holding the number of the last dimension row read; it is only
		// consulted when a single dimension was requested, so then it is that dimension's number.
		Long dimensionId=0L; String dimNumber="";
		List<QFilter> qFilters=new ArrayList<>();
		qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(param.get("modelId"))));
		if(param.containsKey("dimensionId")) 
		{
			dimensionId=IDUtils.toLong(param.get("dimensionId"));
			qFilters.add(new QFilter("id", "=", dimensionId));
		}
		
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id,number,membermodel,issysdimension", qFilters.toArray(new QFilter[] {}), "id asc");
		
		try {
			while (ds!=null && ds.hasNext()) 
			{
				Row row = ds.next();
				dimNumber = row.getString("number");
				String memberModel = row.getString("membermodel");
				List<QFilter> qMemberFilters=new ArrayList<>();
				qMemberFilters.add(new QFilter("model.id", "=", param.get("modelId")));
				// An unparsable "modifyTime" is only logged and the filter is skipped, so the full
				// member list is returned rather than an empty one.
				if(param.containsKey("modifyTime")) 
				{
					 DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				     try {
						qMemberFilters.add(new QFilter("modifytime", ">=", format.parse(param.get("modifyTime").toString())));
					} catch (ParseException e) {
						log.error(e);
					}
				}
				// System dimensions are not narrowed by dimension.id, so every row of their member
				// entity within the model is returned.
				if(!row.getBoolean("issysdimension")) 
				{
					qMemberFilters.add(new QFilter("dimension.id", "=", row.getLong("id")));
				}
				String selectFields="id,number,name,isleaf,level,parent.id,createtime,modifytime,longnumber,dseq,membersource,shownumber";
				// Each member entity adds its own column: account members add dataset.id (stored
				// below as schemeId), metric members add datatype, and change-type members add
				// view, which is selected but not copied into the entity.
				switch (memberModel) {
				case "epm_accountmembertree": selectFields+=" ,dataset.id"; break;
				case "epm_changetypemembertree": selectFields+=" ,view"; break;
				case "epm_metricmembertree": selectFields+=" ,datatype";;break;
				default:break;
				}

				// Members come back newest id first, and the list grows dimension by dimension in
				// ascending dimension id order.
				DataSet dssub = QueryServiceHelper.queryDataSet("", memberModel, selectFields,  qMemberFilters.toArray(new QFilter[] {}),"id desc");
				try {

					while (dssub!=null && dssub.hasNext()) 
					{
						Row memberRow = dssub.next();
						ExcelDimMemberEntity member=new ExcelDimMemberEntity();
						member.setId( memberRow.getLong("id"));
						member.setMemberId(memberRow.getLong("id"));
						member.setNumber( memberRow.getString("number"));
						member.setName( memberRow.getString("name"));
						member.setIsLeaf( memberRow.getBoolean("isleaf"));
						member.setLevel( memberRow.getInteger("level"));
						member.setParentId( memberRow.getLong("parent.id"));
						member.setCreateTime( memberRow.getDate("createtime"));
						member.setModifyTime( memberRow.getDate("modifytime"));
						member.setLongNumber( memberRow.getString("longnumber"));
						member.setDseq( memberRow.getLong("dseq"));
						member.setDimensionId( row.getLong("id"));
						member.setMemberSource(memberRow.getString("membersource"));
						member.setShowNumber(memberRow.getString("shownumber"));
						if ("epm_accountmembertree".equals(memberModel)) 
						{
							member.setSchemeId( memberRow.getLong("dataset.id"));
						}
						else if ("epm_metricmembertree".equals(memberModel)) 
						{
							// An empty metric datatype is sent as "0" so the caller always
							// receives a value.
							String dataType=memberRow.getString("datatype");
							if(StringUtil.isEmptyString(dataType))
							{
								member.setDataType("0");
							}else {
								member.setDataType(dataType);
							}
						}
						members.add(member);
					}
				}finally {
					if (dssub != null) {
						dssub.close();
			         }
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
	         }
		}
		// View members are appended only for a non-empty dimensionId whose dimension number is not
		// listed in View.NoViewDimNums.
		if(IDUtils.isNotEmptyLong(dimensionId) && !View.NoViewDimNums.contains(dimNumber)) 
			members.addAll(getViewMember(IDUtils.toLong(param.get("modelId")),dimensionId,param));
		return members;
	}
	
	/**
	 * Reads view members of one dimension. Id is the view-member row id while MemberId is the
	 * underlying member id, and SchemeId carries the owning view id, so a caller can tell these
	 * rows apart from plain members.
	 */
	private List<ExcelDimMemberEntity> getViewMember(Long modelId,Long dimensionId,Map<String, Object> param)
	{
		List<ExcelDimMemberEntity> members=new ArrayList<>();
		List<QFilter> qMemberFilters=new ArrayList<>();
		qMemberFilters.add(new QFilter("model.id", "=", modelId));
		qMemberFilters.add(new QFilter("dimension.id", "=", dimensionId));
		if(param.containsKey("modifyTime")) 
		{
			 DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		     try {
				// View members store their change time in modifydate, not modifytime, so the same
				// "modifyTime" value filters a different column here; parse failures again just
				// drop the filter.
				qMemberFilters.add(new QFilter("modifydate", ">=", format.parse(param.get("modifyTime").toString())));
			} catch (ParseException e) {
				log.error(e);
			}
		}
		String selectFields="id,number,name,isleaf,level,parent.id,view.id,modifydate,longnumber,dseq,memberid,dimension.id,shownumber";
		DataSet dssub = QueryServiceHelper.queryDataSet("", "eb_viewmember", selectFields,  qMemberFilters.toArray(new QFilter[] {}),"id desc");
		try {
			while (dssub!=null && dssub.hasNext()) 
			{
				Row memberRow = dssub.next();
				ExcelDimMemberEntity member=new ExcelDimMemberEntity();
				member.setId( memberRow.getLong("id"));
				member.setMemberId(memberRow.getLong("memberid"));
				member.setNumber( memberRow.getString("number"));
				member.setName( memberRow.getString("name"));
				member.setIsLeaf( memberRow.getBoolean("isleaf"));
				member.setLevel( memberRow.getInteger("level"));
				member.setParentId( memberRow.getLong("parent.id"));
				member.setModifyTime( memberRow.getDate("modifydate"));
				member.setLongNumber( memberRow.getString("longnumber"));
				member.setDseq( memberRow.getLong("dseq"));
				member.setDimensionId( memberRow.getLong("dimension.id"));
				member.setSchemeId(memberRow.getLong("view.id"));
				member.setShowNumber(memberRow.getString("shownumber"));
				members.add(member);
			}
		}finally {
			if (dssub != null) {
				dssub.close();
	         }
		}
		return members;
	}
	
	public Map<String, List<String>> getScenePeriodMap(Long modelid) {
		Map<String, List<String>> map = new HashMap<>();


		return map;
	}

	/**
	 * Returns one entity per dimension of the model, ordered by ascending id, with number, name,
	 * short number, dseq and modify time.
	 */
	public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param)
	{
		List<QFilter> qFilters=new ArrayList<>();
		List<ExcelDimensionEntity> dimensions=new ArrayList<>();
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));

		DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id,name,number,shortnumber,dseq,modifytime", qFilters.toArray(new QFilter[] {}), "id asc");
		try {
			dimData.forEach(dimRow -> {
				ExcelDimensionEntity dim = new ExcelDimensionEntity();
				dim.setId(dimRow.getLong("id"));
				dim.setNumber(dimRow.getString("number"));
				dim.setName(dimRow.getString("name"));
				dim.setShortNumber(dimRow.getString("shortnumber"));
				dim.setDseq(dimRow.getInteger("dseq"));
				dim.setModifyTime(dimRow.getDate("modifytime"));
				dimensions.add(dim);
			});
		}finally {
            if (dimData != null) {
               dimData.close();
            }
         }
		return dimensions;
	}

	/**
	 * Returns custom property values of the model, optionally for one dimension, each flattened as
	 * a root node: parent 0, level 1 and a long number equal to its own number.
	 */
	public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param)
	{
		List<QFilter> qFilters=new ArrayList<>();
		qFilters.add(new QFilter("model.id", "=", param.get("modelId")));
		if(param.containsKey("dimensionId"))
			qFilters.add(new QFilter("dimension.id", "=", param.get("dimensionId")));
		List<ExcelDimPropertyEntity> properties=new ArrayList<>();
		DataSet propertyData = QueryServiceHelper.queryDataSet("", "eb_custompropertyvalue", "id,number,name,dseq,property", qFilters.toArray(new QFilter[] {}), "id desc");
		try {
			propertyData.forEach(propertyRow -> {
				ExcelDimPropertyEntity property=new ExcelDimPropertyEntity();
				property.setId( propertyRow.getLong("id"));
				property.setNumber( propertyRow.getString("number"));
				property.setName( propertyRow.getString("name"));
				property.setParentId(0L);
				property.setLevel(1);
				property.setLongNumber( propertyRow.getString("number"));
				property.setDseq( propertyRow.getLong("dseq"));
				properties.add(property);
			});

		}finally {
            if (propertyData != null) {
                  propertyData.close();
            }
         }
		return properties;
	}

	/**
	 * Returns one entry per model dimension describing it as a static, non-dynamic member with
	 * member scope 10. The id column must hold a Long, because it is cast directly.
	 */
	public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param)
	{
		List<ExcelDynamicMemberEntity> result = new ArrayList<>();
        Object modelId =  param.get("modelId");
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));
        
        DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id,membermodel,number,name", qFilters.toArray(new QFilter[] {}), "id asc");
        
        try {
        	dimData.forEach(dimRow -> {
        		dimRow.get("id").toString();
        		String dimensionNumber = dimRow.get("number").toString();
                ExcelDynamicMemberEntity member = new ExcelDynamicMemberEntity();
                member.setId((Long) dimRow.get("id"));
                member.setName(dimRow.get("name").toString());
                member.setNumber(dimRow.get("number").toString());
                member.setMemberScope(10);
                member.setDynamic(false);
                member.setDimensionNumber(dimensionNumber);
                result.add(member);
            });
        	// Returning inside the try still runs the finally block, so the DataSet is closed
        	// after the list has been filled.
        	return result;
        }finally {
            if (dimData != null) {
                   dimData.close();
             }
        }

	}
	
	/**
	 * Flattens the per-dimension map from getCslScheme into one list. Dimension groups follow
	 * HashMap iteration order, not id order, while views within a group stay in descending id
	 * order.
	 */
	public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param)
	{
		Map<Long, List<ExcelDimensionViewEntity>> dimensionViewMap = getCslScheme(param);
		if(dimensionViewMap== null) return null;
		List<ExcelDimensionViewEntity> returns = new ArrayList<>(16);
		dimensionViewMap.forEach((p,v) -> returns.addAll(v));
		return returns;
	}
	
	/**
	 * Loads every dimension view of the model and groups them by dimension id. Effective status,
	 * legal-org flag, enable flag and node type are fixed values, not read from the rows.
	 */
	private Map<Long, List<ExcelDimensionViewEntity>> getCslScheme(Map<String, Object> param)
	{
		Long modelId =  IDUtils.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<QFilter>(2);
        qFilters.add(new QFilter("model.id", "=", modelId));
        
        DynamicObject[] dimData = BusinessDataServiceHelper.load("eb_dimensionview", "id,number,name,parent.id,isleaf,level,source,modifydate,description,dimension.id,baseview.id,usage,longnumber", qFilters.toArray(new QFilter[] {}), "id desc");
        DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
        for (DynamicObject dyobj : dimData) {
        	// refreshDataEntityState is called on each loaded object before it is collected for
        	// mapping.
        	dyobj.refreshDataEntityState();
			filterSchemes.add(dyobj);
		}
        
		Map<Long, List<ExcelDimensionViewEntity>> returns = new HashMap<>(16);
		ExcelDimensionViewEntity scheme = null;
        for(DynamicObject row : filterSchemes) 
        {
        	scheme=new ExcelDimensionViewEntity();
        	scheme.setId(row.getLong("id"));
        	scheme.setNumber(row.getString("number"));
        	scheme.setName(row.getString("name"));
        	scheme.setParentId(row.getLong("parent.id"));
        	scheme.setLeaf(row.getBoolean("isleaf"));
        	scheme.setLevel(row.getInt("level"));
        	scheme.setModifyTime(row.getDate("modifydate"));
        	scheme.setLongNumber(row.getString("longnumber"));
        	scheme.setEffectiveStatus(true);
        	scheme.setLegalOrgView(false);
        	scheme.setEnable(true);
        	scheme.setNodeType(0);
        	scheme.setUsage(row.getInt("usage"));
        	scheme.setBaseview(row.getLong("baseview.id"));
        	scheme.setDimension(row.getLong("dimension.id"));
        	scheme.setSource(row.getInt("source"));
        	// Get-or-create grouping. Example: views 5 and 3 of dimension 9, loaded id desc, end
        	// up as {9: [5, 3]}; putting the list back is harmless when the key already existed.
        	List<ExcelDimensionViewEntity> schemes = returns.get(scheme.getDimension());
    		if(null==schemes){
    			schemes = new ArrayList<>(16);
    		}
    		schemes.add(scheme);
    		returns.put(scheme.getDimension(), schemes);
        }
        return returns;
	}
	
	/**
	 * Maps each enum value of the model to an entity whose name comes from enumname, whose value
	 * comes from enumnumber, and whose dimension id comes from dimid.
	 */
	public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param)
	{
		List<QFilter> qFilters=new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
		DynamicObject[] enumValueData = BusinessDataServiceHelper.load("eb_enumvalue", "id,dimid,enumname,enumnumber", qFilters.toArray(new QFilter[] {}), "id desc");
		List<ExcelEnumValueEntity> enumValues=new  ArrayList<>(enumValueData.length);
		ExcelEnumValueEntity enumValue = null;
		for(DynamicObject valueRow : enumValueData) {
			enumValue = new ExcelEnumValueEntity();
			enumValue.setId(valueRow.getLong("id"));
			enumValue.setDimensionId(valueRow.getLong("dimid"));
			enumValue.setName(valueRow.getString("enumname"));
			enumValue.setValue(valueRow.getString("enumnumber"));
			enumValues.add(enumValue);
		}
		return enumValues;
	}
	
	/**
	 * Delegates to the shared ExcelQueryValue instance; any exception is logged and rethrown as a
	 * KDBizException carrying the original message and cause.
	 */
	public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param)
	{
		try {
			List<ExcelPermissionEntity> allMemberRight = ExcelQueryValue.getInstance().getUserPermissionMember(param);
			return allMemberRight;
		} catch (Exception e) {
			log.error("ExcelApiService.getUserPermissionMember_ERROR:", e);
			throw new KDBizException(new ErrorCode("ExcelApiService.getUserPermissionMember_ERROR:",e.getMessage()), e);
		}
	}

	/**
	 * 判断用户是否有某一维度的权限
	 */
	public boolean hasDimPerm(Map<String, Object> param){
		// "dimNum" must be present, since toString is called on it. When no data permission check
		// is needed for that dimension in the model, access is granted outright; otherwise the
		// answer depends only on whether the user has root permission in the model.
		Long modelId = IDUtils.toLong(param.get("modelId"));
		Long userId = IDUtils.toLong(param.get("userId"));
		String dimNum = param.get("dimNum").toString();

		if(!DimMembPermUtil.needCheckDataPerm(dimNum, modelId)){
			return true;
		}
		return ModelServiceHelper.isUserHasRootPermByModel(userId,modelId);
	}

	/**
	 * Resolves the business model of a dataset, read through the cached loader, and returns that
	 * business model's view id map; returns null when no dataset has the given id.
	 */
	public Map<String,Long> getViewByDataSet(long dataSetId){
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("id", "=", dataSetId));
		DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", "id, name, number,businessmodel",builder.toArray());
		if(ds ==null){
			return null;
		}
		Long busModelId = ds.getDynamicObject("businessmodel").getLong("id");

		return BusinessModelServiceHelper.getViewIds(busModelId,true);
	}

	/**
	 * Returns report scheme assignments of the model whose scheme is not disabled, optionally
	 * narrowed to names containing the given text. A null or empty map yields an empty list
	 * instead of null.
	 */
	public List<ExcelRptSchemeAssignEntity> getSchemeAssigns(Map<String, Object> param) {
		List<ExcelRptSchemeAssignEntity> result = new LinkedList<>();
		if(param == null || param.isEmpty() ) {
			return result;
		}else {
			Long modelId = IDUtils.toLong(param.get("modelId"));
			String name = (String)param.get("name");
			QFilter qFilter = new QFilter("model.id", "=", modelId)
					.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
			if(StringUtils.isNotEmpty(name)) {
				// The name is wrapped in % on both sides, so "bud" matches any assignment name
				// containing "bud".
				qFilter.and("name", "like", "%"+name+"%");
			}

			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_schemeassign", 
					"id,name,"
					+ "scheme.id,scheme.number,scheme.name,scheme.orgview.id,scheme.orgview.number,scheme.orgview.name,"
					+ "year.id,year.number,year.name,datatype.id,datatype.number,datatype.name,version.id,version.number,version.name,"
					+ "bizrange.id,bizrange.number,bizrange.name,assigntime",
					new QFilter[] {qFilter});
			if(dynamicObjects!=null) {
				// modelId comes from the request, not the row. The year fields fill the period
				// properties and the bizrange fields fill the business model properties of each
				// entity.
				dynamicObjects.forEach(e->{
					ExcelRptSchemeAssignEntity entity = new ExcelRptSchemeAssignEntity();
					entity.setModelId(modelId);
					entity.setId(e.getLong("id"));
					entity.setName(e.getString("name"));
					entity.setSchemeId(e.getLong("scheme.id"));
					entity.setSchemeNumber(e.getString("scheme.number"));
					entity.setSchemeName(e.getString("scheme.name"));

					entity.setOrgViewId(e.getLong("scheme.orgview.id"));
					entity.setOrgViewNumber(e.getString("scheme.orgview.number"));
					entity.setOrgViewName(e.getString("scheme.orgview.name"));

					entity.setPeriodId(e.getLong("year.id"));
					entity.setPeriodNumber(e.getString("year.number"));
					entity.setPeriodName(e.getString("year.name"));

					entity.setDatatypeId(e.getLong("datatype.id"));
					entity.setDatatypeNumber(e.getString("datatype.number"));
					entity.setDatatypeName(e.getString("datatype.name"));

					entity.setVersionId(e.getLong("version.id"));
					entity.setVersionNumber(e.getString("version.number"));
					entity.setVersionName(e.getString("version.name"));

					entity.setBizmodelId(e.getLong("bizrange.id"));
					entity.setBizmodelNumber(e.getString("bizrange.number"));
					entity.setBizmodelName(e.getString("bizrange.name"));
					
					entity.setLastAssignTime(e.getDate("assigntime"));
					
					result.add(entity);
				});

			}
		}
		return result;
	}
}
