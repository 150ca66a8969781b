package kd.epm.eb.formplugin.rulemanage;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the element tree behind the relation-graph info panel and renders it as one HTML string.
 */
public class RelationGraphService {

	 /**
	  * Builds the fixed part of the panel: an origin div and a root div under it, a title row, and
	  * a four-column table (dimension, member name, member number, leaf flag) with one row per
	  * entry of memberPojoList. Parents are always added to the list before their children. An
	  * empty memberPojoList still yields the header row.
	  */
	 public static List<ElementPojo> getBaseInfoHtmlElementPojoList(Long modelIdLong,Long businessModelIdLong, List<MemberPojo> memberPojoList) {
		 List<ElementPojo> elementPojoList = new ArrayList<>(16);

		 ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
			 ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			 // getInfoHtmlString finds the root by the "ROOT_STRING" key, so that key must stay
			 // unique and unchanged.
			 elementPojo.setUniqueKeyString("ORIGIN_STRING");
			 elementPojo.setStylePojo(new StylePojo().setBackgroundColorString("white").setWhiteSpaceString("nowrap"));
			 elementPojoList.add(elementPojo);
			 return elementPojo;
		 });

	     ElementPojo rootElementPojo = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setUniqueKeyString("ROOT_STRING");
	         elementPojo.setStylePojo(new StylePojo().setMarginString("10px"));
	         elementPojo.setParentElementPojo(zeroElementPojo);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度信息","RelationGraphPlugin_48","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setHeightString("30px")
	                 .setLineHeightString("30px")
	                 .setFontSizeString("15px")
	                 .setFontWeightString("600"));
	         elementPojo.setParentElementPojo(rootElementPojo);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setStylePojo(new StylePojo()
	                 .setLineHeightString("30px")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(rootElementPojo);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setStylePojo(new StylePojo()
	                 .setHeightString("30px")
	                 .setBackgroundColorString("#F4F4F4"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度","RelationGraphPlugin_44","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度成员","RelationGraphPlugin_45","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("维度成员编码","RelationGraphPlugin_61","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     ElementPojo elementPojo1Sub1Sub1Sub4 = LambdaUtils.get(() -> {
	         ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	         elementPojo.setValueString(ResManager.loadKDString("是否为明细成员","RelationGraphPlugin_64","epm-eb-formplugin", new Object[0]));
	         elementPojo.setStylePojo(new StylePojo()
	                 .setPaddingLeftString("5px")
	                 .setDisplayString("inline-block")
	                 .setBorderString("#F4F4F4 solid 1px"));
	         elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
	         elementPojoList.add(elementPojo);
	         return elementPojo;
	     });

	     // Each width starts from its header label's length, so a column is never narrower than
	     // its header. The leaf column's width comes only from its header, because its cells hold
	     // just 是 or 否.
	     int dimensionMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub1.getValueString());
	     int memberNameMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub2.getValueString());
	     int memberNumberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub3.getValueString());
	     int leafMemberMaxCssLengthInt = RelationGraphUtils.getCssLength(elementPojo1Sub1Sub1Sub4.getValueString());

	     for (MemberPojo memberPojo : memberPojoList) {
	         Integer dimensionCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getDimensionPojo().getDimensionNameString());
	         Integer memberNameCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNameString());
	         Integer memberNumberCssLengthInt = RelationGraphUtils.getCssLength(memberPojo.getMemberNumberString());

	         if (dimensionMaxCssLengthInt < dimensionCssLengthInt) {
	             dimensionMaxCssLengthInt = dimensionCssLengthInt;
	         }

	         if (memberNameMaxCssLengthInt < memberNameCssLengthInt) {
	             memberNameMaxCssLengthInt = memberNameCssLengthInt;
	         }

	         if (memberNumberMaxCssLengthInt < memberNumberCssLengthInt) {
	             memberNumberMaxCssLengthInt = memberNumberCssLengthInt;
	         }
	     }

	     // The extra 5 matches the 5px left padding that every header and body cell carries. For
	     // example, if the longest dimension text measures 60, that column is set to 65px. Columns
	     // of 65, 80, 90 and 70 give a 305px table.
	     dimensionMaxCssLengthInt += 5;
	     memberNameMaxCssLengthInt += 5;
	     memberNumberMaxCssLengthInt += 5;
	     leafMemberMaxCssLengthInt += 5;

	     elementPojo1Sub1Sub1Sub1.getStylePojo().setWidthString(dimensionMaxCssLengthInt + "px");
	     elementPojo1Sub1Sub1Sub2.getStylePojo().setWidthString(memberNameMaxCssLengthInt + "px");
	     elementPojo1Sub1Sub1Sub3.getStylePojo().setWidthString(memberNumberMaxCssLengthInt + "px");
	     elementPojo1Sub1Sub1Sub4.getStylePojo().setWidthString(leafMemberMaxCssLengthInt + "px");
	     elementPojo1Sub1.getStylePojo().setWidthString((dimensionMaxCssLengthInt + memberNameMaxCssLengthInt + memberNumberMaxCssLengthInt + leafMemberMaxCssLengthInt) + "px");

	     // Effectively final copies are needed because the row-building lambdas below capture
	     // these widths.
	     int finalDimensionMaxCssLengthInt = dimensionMaxCssLengthInt;
	     int finalMemberNameMaxCssLengthInt = memberNameMaxCssLengthInt;
	     int finalMemberNumberMaxCssLengthInt = memberNumberMaxCssLengthInt;
	     int finalLeafMemberMaxCssLengthInt = leafMemberMaxCssLengthInt;


	     String accountMemberNumberString = memberPojoList.stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionPojo().getDimensionNumberString())).map(item -> item.getMemberNumberString()).findFirst().orElse(null);
	     for (MemberPojo memberPojo : memberPojoList) {
	         ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
	             ElementPojo elementPojo = ElementUtils.createDivElementPojo();
	             elementPojo.setStylePojo(new StylePojo().setHeightString("30px"));
	             elementPojo.setParentElementPojo(elementPojo1Sub1);
	             elementPojoList.add(elementPojo);
	             return elementPojo;
	         });

		     LambdaUtils.get(() -> {
			     ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			     elementPojo.setValueString(memberPojo.getDimensionPojo().getDimensionNameString());
			     elementPojo.setStylePojo(new StylePojo()
					     .setDisplayString("inline-block")
					     .setWidthString(finalDimensionMaxCssLengthInt + "px")
					     .setBorderString("#F4F4F4 solid 1px")
					     .setPaddingLeftString("5px"));
			     elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
			     elementPojoList.add(elementPojo);
			     return elementPojo;
		     });

		     LambdaUtils.get(() -> {
			     ElementPojo elementPojo = ElementUtils.createDivElementPojo();
			     elementPojo.setValueString(memberPojo.getMemberNameString());
			     elementPojo.setStylePojo(new StylePojo()
						.setWidthString(finalMemberNameMaxCssLengthInt + "px")
						.setDisplayString("inline-block")
						.setBorderString("#F4F4F4 solid 1px")
						.setPaddingLeftString("5px"));
			     elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
			     elementPojoList.add(elementPojo);
			     return elementPojo;
		     });

			 LambdaUtils.get(() -> {
				 ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				 elementPojo.setValueString(memberPojo.getMemberNumberString());
				 elementPojo.setStylePojo(new StylePojo()
						 .setWidthString(finalMemberNumberMaxCssLengthInt + "px")
						 .setDisplayString("inline-block")
						 .setBorderString("#F4F4F4 solid 1px")
						 .setPaddingLeftString("5px"));
				 elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
				 elementPojoList.add(elementPojo);
				 return elementPojo;
		     });
			 LambdaUtils.get(() -> {
			     // The leaf flag is read from the model cache for each row, using the business
			     // model id together with the row's dimension number and member number. It is 0
			     // when getInfoHtmlString got no reportOrTaskPojo.
			     IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
				 Member member = modelCacheHelper.getMemberByAnyView(businessModelIdLong, memberPojo.getDimensionPojo().getDimensionNumberString(), memberPojo.getMemberNumberString());
				 ElementPojo elementPojo = ElementUtils.createDivElementPojo();
				 if(member.isLeaf()){
				     elementPojo.setValueString(ResManager.loadKDString("是","RelationGraphPlugin_65","epm-eb-formplugin", new Object[0]));
				 }else {
				     elementPojo.setValueString(ResManager.loadKDString("否","RelationGraphPlugin_66","epm-eb-formplugin", new Object[0]));
				 }
				 elementPojo.setStylePojo(new StylePojo()
						 .setWidthString(finalLeafMemberMaxCssLengthInt + "px")
						 .setDisplayString("inline-block")
						 .setBorderString("#F4F4F4 solid 1px")
						 .setPaddingLeftString("5px"));
				 elementPojo.setParentElementPojo(elementPojo1Sub1Subn);
				 elementPojoList.add(elementPojo);
				 return elementPojo;
		     });
	     }

		 return elementPojoList;
	 }

	 /**
	  * Same as the overload below, with no data set given, so the account member's data set is
	  * used.
	  */
	 public static String getInfoHtmlString(String pageIdString, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo) {
	     return getInfoHtmlString(pageIdString, modelIdLong, dimensionAndMemberNumberMap, memberPojoList, reportOrTaskPojo, null);
	 }

	 /**
	  * Returns the panel HTML, or null only when the root element cannot be found. When no
	  * matching report or task element is produced, the data section from dataElementPojoList is
	  * shown under the root instead.
	  */
	 public static String getInfoHtmlString(String pageIdString, Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, List<MemberPojo> memberPojoList, ReportOrTaskPojo reportOrTaskPojo, Long effectiveDataSetId) {
	     Long businessModelIdLong = 0L;
		 if(reportOrTaskPojo != null){
		     businessModelIdLong = reportOrTaskPojo.getBusinessModelIdLong();
	     }
	     List<ElementPojo> elementPojoList = getBaseInfoHtmlElementPojoList(modelIdLong,businessModelIdLong, memberPojoList);
	     ElementPojo rootElementPojo = LambdaUtils.getTarget(elementPojoList, item -> "ROOT_STRING".equals(item.getUniqueKeyString()));
	     if (rootElementPojo == null) {
	         return null;
	     }

	     // Every early null return here leads to the data-section fallback below.
	     List<ElementPojo> reportOrTaskElementPojoList = LambdaUtils.get(() -> {
	         if (reportOrTaskPojo == null) {
	             return null;
	         }

	         IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

	         String accountMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
	         if (StringUtils.isBlank(accountMemberNumberString)) {
	             return null;
	         }

	         // A null dataset argument together with a null accountMember leaves dataSetId empty,
	         // and the method then returns null.
	         Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
	         // 优先使用传入的数据集，否则取科目成员所属的数据集
	         Long dataSetId = effectiveDataSetId;
	         if(IDUtils.isEmptyLong(dataSetId) && accountMember != null) {
	             dataSetId = accountMember.getDatasetId();
	         }
	         if (IDUtils.isEmptyLong(dataSetId)) {
	             return null;
	         }

	         // 维度数量不一致时，只保留数据集内的维度及科目，缺少的维度用其空成员补齐
	         List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
		     Map<String, String> finalDimMemberMap = dimensionAndMemberNumberMap;
		     // The map is rebuilt only when the counts differ. A map with the same count but
		     // different keys is passed on unchanged. The rebuilt map keeps the caller's order for
		     // the data set's dimensions plus Account. Then each data-set dimension still missing
		     // gets its none member. A dimension with no none member stays absent.
		     if(dimensionList.size() != dimensionAndMemberNumberMap.size()) {
				 Set<String> effectiveDimSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
				 effectiveDimSet.add(SysDimensionEnum.Account.getNumber());
				 // The extra slot is for Account, which may not be among the data set's
				 // dimensions. The set removes any duplicate.
				 Map<String, String> rebuiltMap = Maps.newLinkedHashMapWithExpectedSize(dimensionList.size() + 1);
			     for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
				     if(effectiveDimSet.contains(entry.getKey())) {
						 rebuiltMap.put(entry.getKey(), entry.getValue());
					 }
			     }
			     for(Dimension dim : dimensionList) {
					 if(!rebuiltMap.containsKey(dim.getNumber())){
						 String noneMemberNumber = dim.getNoneNumber();
						 if(noneMemberNumber != null) {
							 rebuiltMap.put(dim.getNumber(), noneMemberNumber);
						 }
					 }
			     }
				 finalDimMemberMap = rebuiltMap;
		     }


	         // Only matching uses the filtered map. The element builders below still receive the
	         // caller's original map.
	         List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, finalDimMemberMap);
	         if (CollectionUtils.isEmpty(matchedReportProcessPojoList)) {
	             return null;
	         }

	         // 根据选中对象的类型处理实体，获取实体类型 报表 或 任务
	         ProcessTypeEnum processTypeEnum = EnumUtils.getEnum(ProcessTypeEnum.class, reportOrTaskPojo.getTypeString());
	         if (processTypeEnum == null) {
	             return null;
	         }

	         List<ElementPojo> matchElementPojoList = Lists.newArrayListWithExpectedSize(matchedReportProcessPojoList.size());

	         // 根据流程类型分组
	         Map<String, List<ReportProcessPojo>> grpMatchedReportProcessPojoListMap = matchedReportProcessPojoList.stream().collect(Collectors.groupingBy(ReportProcessPojo::getReportProcessTypeString));
	         // 先处理与选中对象类型相同的对象
	         String currReportProcessType = processTypeEnum.getNumber();
	         List<ReportProcessPojo> currReportProcessPojos = grpMatchedReportProcessPojoListMap.get(currReportProcessType);
	         // A missing group (null) adds nothing.
	         addMatchElementPojoList(pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, currReportProcessPojos, processTypeEnum);

	         // 再处理其他流程类型
	         for (Map.Entry<String, List<ReportProcessPojo>> entry : grpMatchedReportProcessPojoListMap.entrySet()) {
	             String reportProcessType = entry.getKey();
	             if (currReportProcessType.equals(reportProcessType)) {
	                 continue;
	             }
	             List<ReportProcessPojo> _matchedReportProcessPojoList = entry.getValue();
	             // A type number with no matching enum is passed on as null, and that group is
	             // then handled by addMatchElementPojoListByOther.
	             ProcessTypeEnum processTypeByNumber = ProcessTypeEnum.getProcessTypeByNumber(reportProcessType);
	             addMatchElementPojoListByOther(pageIdString, dimensionAndMemberNumberMap, matchElementPojoList, _matchedReportProcessPojoList, processTypeByNumber);
	         }

	         // Only the first element is attached to the root here. The rest keep whatever parents
	         // their builders gave them, so the first element must be the top of the matched
	         // subtree.
	         if (matchElementPojoList.size() > 0) {
	             matchElementPojoList.get(0).setParentElementPojo(rootElementPojo);
	             elementPojoList.addAll(matchElementPojoList);
	         }

	         return matchElementPojoList;
	     });

	     // Both null and an empty list fall back to the data section.
	     if (CollectionUtils.isEmpty(reportOrTaskElementPojoList)) {
			 List<ElementPojo> _data = dataElementPojoList(rootElementPojo);
	         elementPojoList.addAll(_data);
	     }

	     // The list order (parents before children) is what gets serialised.
	     return ElementUtils.getString(elementPojoList, false);
	}

	/**
	 * Adds the report or task elements for one group. A null or empty group, or a type other than
	 * REPORT or TASK, adds nothing.
	 */
	private static void addMatchElementPojoList(String pageIdString, Map<String, String> dimensionAndMemberNumberMap, List<ElementPojo> matchElementPojoList,
	                                            List<ReportProcessPojo> reportProcessPojoList, ProcessTypeEnum processTypeByNumber) {
	    if (CollectionUtils.isEmpty(reportProcessPojoList)) {
	        return;
	    }

	    if (processTypeByNumber == ProcessTypeEnum.REPORT) {
	        matchElementPojoList.addAll(getReportElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));
	    } else if (processTypeByNumber == ProcessTypeEnum.TASK) {
	        matchElementPojoList.addAll(getTaskDataElementPojoList(reportProcessPojoList, pageIdString, dimensionAndMemberNumberMap));
	    }
	}
}
