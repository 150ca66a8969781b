/*
 * Works out, for each dataset of a version-copy scheme, which members of each dimension a copy
 * covers, grouped by condition type (normal, source, target). getDatasetDimAndMem walks every
 * dimension of each dataset and hands it to resolveComditionMember. That method writes normal
 * members into a map shared across the dataset's dimensions, and source or target members into a
 * per-dataset map keyed by type. Dimensions with no matching condition get default members:
 * dataset accounts, entity view-group members, audit-trail members from getTrailLeafNode, or
 * detail members of DataType or ChangeType. checkDataSetAccountIsNull then reads one dataset's
 * result to decide whether it has any accounts to copy.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopyApiUtils {

    /**
     * 按数据集解析各维度的复制成员，按条件类型（普通、源、目标）分组；
     * 校验模式下实体维度直接使用传入的校验实体。
     */
    public static Map<Long, Map<CopyConditionTypeEnum,Map<String, Set<Member>>>> getDatasetDimAndMem(IModelCacheHelper modelCache,
                                                                                                    VersionCopySchemeExecuteEntity versionCopyEntity, boolean isValidation,Set<Member> validationEntity) {

        // Keyed by dataset id; each value maps a condition type to dimension number to member set.
        Map<Long, Map<CopyConditionTypeEnum,Map<String, Set<Member>>>> map = new HashMap<>(16);
        // With no datasets the result is empty, so callers see no dataset to copy.
        if (CollectionUtils.isEmpty(versionCopyEntity.getDateSetList())){
            return map;
        }
        //目标数据集权限
        for (Dataset dataset : versionCopyEntity.getDateSetList()){
            //存储可以进行复制的数据集的数据
            Map<CopyConditionTypeEnum,Map<String, Set<Member>>> temp = new HashMap<>(16);

            //获取到 维度，变动类型 审计追溯维度
            List<Dimension> dimensionList = modelCache.getDimensionList(dataset.getId());
            // Collects NORMAL members for this dataset; resolveComditionMember writes into it
            // directly, and it is stored under NORMAL only after every dimension is done.
            Map<String, Set<Member>> dimMap = new HashMap<>();
            for (Dimension dimension : dimensionList){
                String dimNumber = dimension.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){

                    resolveComditionMember(modelCache,versionCopyEntity,dimMap,dimension,dimNumber,dataset,temp);
                    continue;
                }
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                    // In validation mode the caller's entity set is stored as is, skipping both
                    // conditions and default entity members.
                    if (isValidation){
                        dimMap.put(dimNumber,validationEntity);
                        continue;
                    }
                    resolveComditionMember(modelCache,versionCopyEntity,dimMap,dimension,dimNumber,dataset,temp);
                    continue;
                }

                resolveComditionMember(modelCache,versionCopyEntity,dimMap,dimension,dimNumber,dataset,temp);

            }
            // resolveComditionMember only adds SRC and TAR keys to temp, so this put does not
            // replace anything it wrote.
            temp.put(CopyConditionTypeEnum.NORMAL,dimMap);
            map.put(dataset.getId(),temp);
        }
        return map;
    }



    /**
     * Returns nothing; results land in dimMap (NORMAL) and resultMap (SRC, TAR), so callers must
     * pass maps they later read back.
     */
    public static void resolveComditionMember(IModelCacheHelper modelCache, VersionCopySchemeExecuteEntity versionCopyEntity,
                                              Map<String, Set<Member>> dimMap, Dimension dimension, String dimNumber, Dataset dataset,Map<CopyConditionTypeEnum,Map<String, Set<Member>>> resultMap) {

        // Conditions are matched to the dimension by exact number; a dimension with none falls
        // through to the default branch.
        List<VersionCopyConditionDto> versionCopyConditionDtos = versionCopyEntity.getVersionCopyConditionDtoList().stream().filter(x -> x.getDimNumber().equals(dimNumber)).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)){

            // Stays empty for every dimension except Account, so the intersection below only
            // applies to accounts.
            List<Member> dataSetAccount = new ArrayList<>(16);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                //科目取数据集上的全部成员
                dataSetAccount = dimension.getAllMembersByDataSetId(dataset.getId());
            }

            // Each condition's members are unioned; a later condition of the same type for the
            // same dimension replaces the earlier set through put.
            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos){
                Long viewId = versionCopyConditionDto.getViewId();
                Set<Member> list = new HashSet<>(16);
                for (MemberCondition condition : versionCopyConditionDto.getConditions()){
                    // The range is stored as text and parsed here, so a non-numeric range throws
                    // NumberFormatException.
                    List<Member> member = modelCache.getMember(dimNumber, viewId, condition.getNumber(), Integer.parseInt(condition.getRange()));
                    if (CollectionUtils.isNotEmpty(member)){
                        list.addAll(member);
                    }
                }
                //如果是科目，取条件成员与数据集科目的交集
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && CollectionUtils.isNotEmpty(dataSetAccount)){
                    list.retainAll(dataSetAccount);
                }

                // The DTO type is compared with each enum code; a type matching none of the three
                // is ignored.
                if (CopyConditionTypeEnum.NORMAL.getCode().equals(versionCopyConditionDto.getType())){
                    // Normal ChangeType conditions drop the Execute and Occupation members before
                    // storing.
                    if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)){
                        //变动类型剔除执行数和占用数
                        Set<Member> filtered = list.stream().filter(x -> !"Execute".equals(x.getNumber()) && !"Occupation".equals(x.getNumber())).collect(Collectors.toSet());
                        dimMap.put(dimension.getNumber(),filtered);

                    }else {
                        dimMap.put(dimension.getNumber(),list);
                    }
                }
                else if (CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType())){
                    //目标条件
                    Map<String, Set<Member>> stringSetMap = resultMap.computeIfAbsent(CopyConditionTypeEnum.TAR, k -> new HashMap<>(16));

                    // Target ChangeType members get the same Execute/Occupation filter as normal
                    // ones.
                    if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)){
                        //变动类型剔除执行数和占用数
                        Set<Member> filtered = list.stream().filter(x -> !"Execute".equals(x.getNumber()) && !"Occupation".equals(x.getNumber())).collect(Collectors.toSet());
                        stringSetMap.put(dimension.getNumber(),filtered);

                    }else {
                        stringSetMap.put(dimension.getNumber(),list);
                    }

                }
                else if (CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType())){
                    //源条件
                    Map<String, Set<Member>> stringSetMap = resultMap.computeIfAbsent(CopyConditionTypeEnum.SRC, k -> new HashMap<>(16));
                    // Source members are stored unfiltered, even for ChangeType.
                    stringSetMap.put(dimension.getNumber(),list);
                }
            }
        }else {

            // Defaults are only filled for lock-check dimensions, Account and ChangeType; any
            // other unconditioned dimension gets no entry in dimMap.
            if (CopyConstent.CHECK_LOCK_DIM.contains(dimNumber) || SysDimensionEnum.Account.getNumber().equals(dimNumber) || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {

                // Entity defaults are the union of members from every view in the dataset's view
                // group; with no views no entry is written.
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                    List<Long> viewGroupViewsByDataSetAndDimNumber = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimNumber);
                    Set<Member> allMembers = new HashSet<>(16);
                    if (CollectionUtils.isNotEmpty(viewGroupViewsByDataSetAndDimNumber)){
                        for(Long aLong : viewGroupViewsByDataSetAndDimNumber){

                            allMembers.addAll(modelCache.getMembers(aLong, dimNumber));

                        }
                        dimMap.put(dimension.getNumber(),allMembers);
                    }
                }
                else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                    //科目取数据集上的全部成员
                    List<Member> allMembers = dimension.getAllMembersByDataSetId(dataset.getId());
                    // Accounts default to all members the dataset holds, matching the intersection
                    // used for account conditions.
                    dimMap.put(dimension.getNumber(),Sets.newHashSet(allMembers));
                }
                else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)){
                    //审计追溯维度  获取到的叶子节点
                    dimMap.put(dimNumber,Sets.newHashSet(getTrailLeafNode(modelCache, versionCopyEntity.getBusinessModelId())));
                }
                else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)){
                    //数据类型 取全部明细成员
                    List<Member> member = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), 0L, SysDimensionEnum.DataType.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
                    // An empty DataType result leaves the dimension without an entry.
                    if (CollectionUtils.isNotEmpty(member)){
                        dimMap.put(dimNumber,Sets.newHashSet(member));
                    }
                }
                else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)){
                    //变动类型 取 普通类型
                    List<Member> member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), 0L, SysDimensionEnum.ChangeType.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
                    // Uses the same Execute/Occupation filter as the condition branches, applied
                    // to all ChangeType detail members.
                    Set<Member> filtered = member.stream().filter(x -> !"Execute".equals(x.getNumber()) && !"Occupation".equals(x.getNumber())).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(filtered)){
                        dimMap.put(dimNumber,Sets.newHashSet(filtered));
                    }
                }
            }
        }
    }

    /**
     * 获取审计追溯维度的成员，其中剔除了预算占用成员
     */
    public static List<Member> getTrailLeafNode(IModelCacheHelper modelCacheHelper,Long bizModel){
        // Lists the datasets of the business model; the audit-trail dimension is looked up in
        // each.
        List<Long> datasetId = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(IDUtils.toLong(bizModel)));
        List<Member> members = new ArrayList<>();
        // members is reassigned on each match, so the result comes from the last dataset whose
        // AuditTrail dimension is found.
        for(Long id : datasetId){
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(id);
            for(kd.epm.eb.common.model.Dimension dim : dimensions){
                if(dim.getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())){
                    String number = dim.getNumber();
                    List<Member> dimMembers = modelCacheHelper.getMembers(dim.getViewId(), number);
                    // Members of the dimension's own view, excluding BudgetOccupation.
                    members = dimMembers.stream().filter(x -> !x.getNumber().equals("BudgetOccupation")).collect(Collectors.toList());
                }
            }
        }
        // Empty when no dataset has an AuditTrail dimension.
        return members;
    }


    /**
     * 如果数据集上的科目是空时，返回true
     */
    public static boolean checkDataSetAccountIsNull(Map<CopyConditionTypeEnum,Map<String, Set<Member>>> allMap){

        // A missing or empty type map counts as having no accounts.
        if (allMap == null || allMap.isEmpty()){
            return true;
        }
        Map<String, Set<Member>> stringSetMap = allMap.get(CopyConditionTypeEnum.NORMAL);
        // When NORMAL carries an Account entry, its emptiness alone decides; SRC and TAR are not
        // checked.
        if (stringSetMap != null && stringSetMap.containsKey(SysDimensionEnum.Account.getNumber())){

            Set<Member> members = stringSetMap.get(SysDimensionEnum.Account.getNumber());

            return CollectionUtils.isEmpty(members);
        }

        // Otherwise the answer depends on the source and target maps together.
        Map<String, Set<Member>> stringSetMap1 = allMap.get(CopyConditionTypeEnum.SRC);
        Map<String, Set<Member>> stringSetMap2 = allMap.get(CopyConditionTypeEnum.TAR);

        // Both maps must exist and hold the same number of dimensions; e.g. SRC {Account, Entity}
        // and TAR {Account} returns true.
        if (stringSetMap1 == null || stringSetMap2 == null || stringSetMap1.size() != stringSetMap2.size()){
            return true;
        }

        Set<Member> members = stringSetMap1.get(SysDimensionEnum.Account.getNumber());
        Set<Member> members1 = stringSetMap2.get(SysDimensionEnum.Account.getNumber());
        // Either side lacking account members means there is nothing to copy, so true is returned.
        if (CollectionUtils.isEmpty(members) || CollectionUtils.isEmpty(members1)){
            return true;
        }
        return false;
    }




}
