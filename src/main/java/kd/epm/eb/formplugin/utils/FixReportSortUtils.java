/*
 * Orders the data rows of a report's floating areas. sortByPageConfig handles each floating area
 * in turn. When the page supplies sort settings and the area has rangeType 0 with no template
 * detail-row sort, those settings become DTOs and drive sortByUserConfig. Otherwise defaultSort
 * first orders rows by member code, then applies the template's detail-row sort, a recorded row
 * order, or (for other range types) the template's total-row sort via per-dimension sortSeq
 * positions. Name comparators read colItemNames, which buildMemberName must fill first; every sort
 * reorders the row list in place.
 */
package kd.epm.eb.formplugin.utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers and no fields; every method works on the lists and settings passed in.
 */
public class FixReportSortUtils {

    /**
     * Returns three menu entries in a fixed order (ascending, descending, custom), each a map with
     * a localized "text" and a command "name" of orderByAsc, orderByDesc or orderByCustom.
     */
    public static List<Map<String, Object>> getSubMenus() {
        List<Map<String, Object>> subMenus = new LinkedList<>();
        Map<String, Object> subMenu1 = new HashMap<>();
        subMenu1.put("text", ResManager.loadKDString("升序", "FixReportSortUtils_1", "epm-eb-formplugin"));
        subMenu1.put("name", "orderByAsc");
        Map<String, Object> subMenu2 = new HashMap<>();
        subMenu2.put("text",  ResManager.loadKDString("降序", "FixReportSortUtils_2", "epm-eb-formplugin"));
        subMenu2.put("name", "orderByDesc");
        Map<String, Object> subMenu3 = new HashMap<>();
        subMenu3.put("text",  ResManager.loadKDString("自定义排序", "FixReportSortUtils_3", "epm-eb-formplugin"));
        subMenu3.put("name", "orderByCustom");
        subMenus.add(subMenu1);
        subMenus.add(subMenu2);
        subMenus.add(subMenu3);
        return subMenus;

    }

    /**
     * Appends, for every row whose column count matches the float dimensions, the display name of
     * each column member in dimension order. It creates the row's colItemNames list when absent.
     * The outer loop runs over dimensions and the inner over rows, so a row with items [D1, D2]
     * ends with names [name(D1), name(D2)]. Names are appended and never reset, and the NAME
     * comparators read colItemNames.get(index), so they rely on one name per dimension.
     */
    public static void buildMemberName(IModelCacheHelper modelCache, List<String> floatDims, List<FloatRows.FloatRow> floatRows1) {
        for (int j = 0; j < floatDims.size(); j++) {
            String s = floatDims.get(j);
            for (FloatRows.FloatRow floatRow : floatRows1) {
                // Rows with a different column count are skipped, so for the rows that are named,
                // position j matches dimension j.
                if (floatRow.getColItems().size() != floatDims.size()) {
                    continue;
                }
                // An unknown dimension leaves position j without a name for every row.
                Dimension md = modelCache.getDimension(s);
                if (md == null) {
                    continue;
                }
                Member structOfMember = md.getStructOfMember(floatRow.getColItems().get(j));
                List<String> colItemNames = floatRow.getColItemNames();
                if (colItemNames == null) {
                    colItemNames = new ArrayList<>(floatRow.getColItems().size());
                    floatRow.setColItemNames(colItemNames);
                }
                // A member not found in the dimension structure contributes its raw code, so each
                // named dimension still adds exactly one entry.
                if (structOfMember != null) {
                    colItemNames.add(structOfMember.getName());
                } else {
                    colItemNames.add(floatRow.getColItems().get(j));
                }
            }
        }
    }

    /**
     * Builds one comparator chain from sortInfo in list order, so the first usable entry is the
     * primary key and later ones only break ties. Entries are skipped when their dimension is not
     * a float dimension or their orderBy is neither SHOW_NUMBER nor NAME. Any sortOrder other than
     * ASC, including null, sorts descending. With no usable entry the rows keep their order.
     */
    public static void sortByUserConfig(FloatRows floatRows, List<FixReportSortDiminfoDto> sortInfo) {
        List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
        if (CollectionUtils.isEmpty(floatRows1)) {
            return;
        }
        List<String> floatDims = floatRows.getFloatDims();
        Comparator<FloatRows.FloatRow> comparator = null;
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfo) {
            int index = floatDims.indexOf(fixReportSortDiminfoDto.getDimnumber());
            String orderBy = fixReportSortDiminfoDto.getOrderBy();
            String sortOrder = fixReportSortDiminfoDto.getSortOrder();
            if (index >= 0 && SortOrderByEnum.SHOW_NUMBER.getValue().equals(orderBy)) {
                if (SortDirectionEnum.ASC.getValue().equals(sortOrder)) {
                    if (comparator == null) {
                        // SHOW_NUMBER here compares the raw member code in natural String order,
                        // so "A10" sorts before "A9".
                        comparator = Comparator.comparing(x -> x.getColItems().get(index));
                        continue;
                    }
                    comparator = comparator.thenComparing(Comparator.comparing(x -> x.getColItems().get(index)));
                } else {
                    if (comparator == null) {
                        // reverseOrder applies to this key only; keys added earlier keep their own
                        // direction.
                        comparator = Comparator.comparing(x -> x.getColItems().get(index), Comparator.reverseOrder());
                    } else {
                        comparator = comparator.thenComparing(Comparator.comparing(x -> x.getColItems().get(index), Comparator.reverseOrder()));
                    }
                }
            } else if (index >= 0 && SortOrderByEnum.NAME.getValue().equals(orderBy)) {
                // NAME compares colItemNames, which buildMemberName must already have filled; the
                // Collator applies Chinese collation rules whatever the user's language.
                Collator instance = Collator.getInstance(Locale.CHINA);
                if (SortDirectionEnum.ASC.getValue().equals(sortOrder)) {
                    if (comparator == null) {
                        comparator = (o1, o2) -> instance.compare(o1.getColItemNames().get(index), o2.getColItemNames().get(index));
                        continue;
                    }
                    Comparator<FloatRows.FloatRow> nameComparator = (o1, o2) ->
                            instance.compare(o1.getColItemNames().get(index), o2.getColItemNames().get(index));
                    comparator = comparator.thenComparing(nameComparator);
                } else {
                    if (comparator == null) {
                        comparator = (o1, o2) -> instance.compare(o2.getColItemNames().get(index), o1.getColItemNames().get(index));
                        continue;
                    }
                    Comparator<FloatRows.FloatRow> nameComparator = (o1, o2) ->
                            instance.compare(o2.getColItemNames().get(index), o1.getColItemNames().get(index));
                    comparator = comparator.thenComparing(nameComparator);

                }
            }
        }
        if (comparator != null) {
            // List.sort is stable, so rows that are equal on every configured key keep their
            // incoming relative order.
            floatRows1.sort(comparator);
        }
    }

    /**
     * Orders rows lexicographically by their column item codes; a later position is consulted only
     * while all earlier positions are equal. Example: [A, 10] precedes [A, 9] because "10" < "9"
     * as strings. Every row needs at least one item, and o2 must have at least as many items as
     * o1, or get throws.
     */
    public static void sortByMemberNumber(List<FloatRows.FloatRow> floatRows1) {
        floatRows1.sort((o1, o2) -> {
            List<String> list1 = o1.getColItems();
            List<String> list2 = o2.getColItems();
            int c = list1.get(0).compareTo(list2.get(0));
            if (c == 0) {
                for (int i1 = 1; i1 < list1.size(); i1++) {
                    // 如果字符串相同，则按下一个字段排序
                    c = list1.get(i1).compareTo(list2.get(i1));
                    if (c != 0) {
                        return c;
                    }
                }
                // Every position compared equal, so c is 0 and the rows count as equal; this also
                // covers single-item rows, where the loop never runs.
                return c;
            }
            return c;
        });
    }

    /**
     * Sorts rows by the integer positions that defaultSort wrote into each row's sortSeq array,
     * chaining the configured dimensions in list order. The direction comes from levelCombo, not
     * sortOrder: ASC keeps ascending positions, DESC reverses them, and any other value skips the
     * dimension. When positions come from getAllMembers' parent-first list, ASC puts a parent
     * before its descendants and DESC puts it after them.
     */
    public static void sortTotalRowByTemplateConfig(FloatRows floatRows, List<FixReportSortDiminfoDto> sortInfo) {
        List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
        if (CollectionUtils.isEmpty(floatRows1)) {
            return;
        }
        List<String> floatDims = floatRows.getFloatDims();
        Comparator<FloatRows.FloatRow> comparator = null;
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfo) {
            int index = floatDims.indexOf(fixReportSortDiminfoDto.getDimnumber());
            if (index < 0) {
                continue;
            }
            String levelCombo = fixReportSortDiminfoDto.getLevelCombo();
            if (SortDirectionEnum.ASC.getValue().equals(levelCombo)) {
                if (comparator == null) {
                    // A position of -1 (code not found in the member list) sorts ahead of every
                    // found member when ascending.
                    comparator = Comparator.comparing(x -> x.getSortSeq()[index]);
                    continue;
                }
                comparator = comparator.thenComparing(Comparator.comparing(x -> x.getSortSeq()[index]));
            } else if (SortDirectionEnum.DESC.getValue().equals(levelCombo)) {
                if (comparator == null) {
                    comparator = Comparator.comparing(x -> x.getSortSeq()[index], Comparator.reverseOrder());
                } else {
                    comparator = comparator.thenComparing(Comparator.comparing(x -> x.getSortSeq()[index], Comparator.reverseOrder()));
                }

            }
        }
        if (comparator != null) {
            floatRows1.sort(comparator);
        }
    }

    /**
     * 按照页面设置的排序信息进行排序，未设置时按默认方式排序
     *
     * @param floatRows         待排序的浮动区域数据
     * @param sortInfoMap       页面设置的排序信息
     * @param templateModel     模板设置信息
     * @param modelCacheHelper  模型缓存辅助类
     * @param floatMemberInfo   记录转置前浮动区域的数据
     * @param spreadManager     电子表格管理器
     * @param isSortFlowRows    是否设置详细浮动行排序
     */
    public static void sortByPageConfig(List<FloatRows> floatRows, Map<String, List<Map<String, Object>>> sortInfoMap, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, List<FloatRows> floatMemberInfo, IEbSpreadManager spreadManager, boolean isSortFlowRows) {
        // Each floating area is handled on its own; the loop index is passed to defaultSort so it
        // fetches the same area.
        for (int i = 0; i < floatRows.size(); i++) {
            FloatRows floatRow = floatRows.get(i);
            List<String> floatDims = floatRow.getFloatDims();
            List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();
            // Page settings are looked up by the area's number; a missing key yields null, which
            // the isNotEmpty check below treats as no settings.
            List<Map<String, Object>> sortDiminfoDtos = sortInfoMap.get(floatRow.getNumber());
            int rangeType = 0;
            // rangeType stays 0 when the template has no matching area setting, so such areas go
            // through the rangeType 0 paths.
            IMultiAreaSetting areaSetting = getAreaRange(floatRow, templateModel);
            if (areaSetting != null) {
                // The float info is selected by the area's seq, so getFloatInfos must hold an
                // entry for that seq.
                MultiAreaSetting.FloatInfo floatInfo = (MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq());
                rangeType = floatInfo.getRangeType();
            }

            // A template detail-row sort takes precedence over page settings; when one exists, the
            // area is handed to defaultSort instead.
            boolean hasDetailRowSort = false;
            if (areaSetting != null && rangeType == 0) {
                hasDetailRowSort = CollectionUtils.isNotEmpty(((MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq())).getDetailRowSortInfos());
            }
            if (CollectionUtils.isNotEmpty(sortDiminfoDtos) && rangeType == 0 && !hasDetailRowSort) {
                // 如果存在用户设置的排序按照用户设置的进行排序
                List<FixReportSortDiminfoDto> userSortMap = new ArrayList<>(sortDiminfoDtos.size());
                // Settings are gathered in float-dimension order, and only the first entry per
                // dimension is kept (break). Entries naming a dimension outside this area are
                // dropped.
                for (String floatDim : floatDims) {
                    boolean isBuildName = false;
                    for (Map<String, Object> sortDiminfoDto : sortDiminfoDtos) {
                        if (String.valueOf(sortDiminfoDto.get("dimnumber")).equals(floatDim)) {
                            FixReportSortDiminfoDto fixReportSortDiminfoDto = new FixReportSortDiminfoDto();
                            // Names are built before the DTO is added because sortByUserConfig's
                            // NAME comparator reads colItemNames.
                            if (SortOrderByEnum.NAME.getValue().equals(String.valueOf(sortDiminfoDto.get("orderBy"))) && !isBuildName) {
                                buildMemberName(modelCacheHelper, floatDims, floatRows1);
                                isBuildName = true;
                            }
                            fixReportSortDiminfoDto.setOrderBy((String) sortDiminfoDto.get("orderBy"));
                            // index is unboxed from the map, so each matching entry needs an
                            // Integer index; it ranks the dimension in the user's sort priority.
                            fixReportSortDiminfoDto.setIndex((Integer) sortDiminfoDto.get("index"));
                            fixReportSortDiminfoDto.setSortOrder((String) sortDiminfoDto.get("sortOrder"));
                            fixReportSortDiminfoDto.setDimnumber(floatDim);
                            fixReportSortDiminfoDto.setCustom((Boolean) sortDiminfoDto.get("custom"));
                            userSortMap.add(fixReportSortDiminfoDto);
                            break;
                        }
                    }
                }
                // 按设置排序维度的顺序进行排序
                userSortMap.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
                // Because userSortMap was sorted by index, the lowest index becomes the primary
                // key. Example: dimensions [Entity, Account] with indexes 2 and 1 sort by Account,
                // then Entity.
                sortByUserConfig(floatRow, userSortMap);

            } else {
                // 如果不存在，则按照默认的格式进行设置, 根据转后行区域信息判断是按动态行还是动态列还是动态行列
                defaultSort(floatRows, floatMemberInfo, i, templateModel, spreadManager, isSortFlowRows);
            }
        }
    }

    /**
     * Always sorts the area's rows by member code first, then refines that order. For rangeType 0
     * it applies either the template's detail-row sort (only when isSortFlowRows) or a recorded
     * row order from floatMemberInfo. For other range types it applies the template's total-row
     * sort. The later sorts are stable, so rows they treat as equal keep the member-code order.
     * Without an area setting only the member-code sort and, when given, the recorded order take
     * effect.
     */
    public static void defaultSort(List<FloatRows> floatRows, List<FloatRows> floatMemberInfo, int i, ITemplateModel templateModel, IEbSpreadManager spreadManager,boolean isSortFlowRows) {
        FloatRows floatRow = floatRows.get(i);
        IMultiAreaSetting areaSetting = getAreaRange(floatRow, templateModel);
        int rangeType = 0;
        if (areaSetting != null) {
            MultiAreaSetting.FloatInfo floatInfo = (MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq());
            rangeType = floatInfo.getRangeType();
        }
        // totalRowSortInfo is replaced by the float info's list and, in the total-row branch,
        // extended with defaults for unconfigured dimensions.
        List<FixReportSortDiminfoDto> totalRowSortInfo = new ArrayList<>(16);
        if (areaSetting != null) {
            MultiAreaSetting.FloatInfo floatInfo = (MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq());
            rangeType = floatInfo.getRangeType();
            totalRowSortInfo = floatInfo.getTotalRowSortInfos();
        }

        List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();
        sortByMemberNumber(floatRows1);
        // rangeType 0 uses the detail-row settings and recorded order; any other value uses the
        // total-row settings.
        if (rangeType == 0) {
            List<FixReportSortDiminfoDto> detailRowSortInfo = new ArrayList<>(16);
            if (areaSetting != null) {
                MultiAreaSetting.FloatInfo floatInfo = (MultiAreaSetting.FloatInfo) areaSetting.getFloatInfos().get(floatRow.getSeq());
                detailRowSortInfo = floatInfo.getDetailRowSortInfos();
            }

            // 用户设置了详细浮动行排序
            if (isSortFlowRows && CollectionUtils.isNotEmpty(detailRowSortInfo)) {
                // The model cache is obtained for the template's model ID, so member lookups
                // resolve against that model.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getTemplateBaseInfo().getModelID());
                // Names are built only when some entry sorts by NAME, since only that comparator
                // reads colItemNames.
                boolean needBuildName = detailRowSortInfo.stream().anyMatch(d -> SortOrderByEnum.NAME.getValue().equals(d.getOrderBy()));
                if (needBuildName) {
                    buildMemberName(modelCacheHelper, floatRow.getFloatDims(), floatRows1);
                }
                sortByDetailRowConfig(floatRow, detailRowSortInfo, modelCacheHelper, spreadManager, templateModel, areaSetting);
            } else if (floatMemberInfo != null && floatMemberInfo.size() > 0) {
                // 进行动态行列解析时的缓存记录，为扩变化的提供原数据参考
                for (FloatRows rows : floatMemberInfo) {
                    // For a recorded area equal to the current one, rows already in the record
                    // keep the recorded order, and rows new to this query follow in member-code
                    // order. Example: query [A, B, C] and record [C, X, A] prune the record to [C,
                    // A], leave [B] as new, and give [C, A, B].
                    if (floatRow.equals(rows)) {
                        List<FloatRows.FloatRow> queryFloatRow = floatRow.getFloatRows();
                        List<String> floatDims = floatRow.getFloatDims();
                        List<FloatRows.FloatRow> recordFloatRow = rows.getFloatRows();
                        if (CollectionUtils.isEmpty(queryFloatRow) || CollectionUtils.isEmpty(recordFloatRow)) {
                            continue;
                        }

                        HashSet<FloatRows.FloatRow> querySet = new HashSet<>(queryFloatRow);
                        // Pruning removes entries from the recorded list itself: rows whose column
                        // count no longer matches the dimensions and rows absent from the current
                        // query. Membership relies on FloatRow equals and hashCode.
                        for (Iterator<FloatRows.FloatRow> iterator = recordFloatRow.iterator(); iterator.hasNext(); ) {
                            FloatRows.FloatRow next = iterator.next();
                            if (next.getColItems().size() != floatDims.size()) {
                                iterator.remove();
                                continue;
                            }
                            if (!querySet.contains(next)) {
                                iterator.remove();
                            }
                        }
                        querySet.clear();
                        HashSet<FloatRows.FloatRow> recordSet = new HashSet<>(recordFloatRow);
                        List<FloatRows.FloatRow> notInRecord = new ArrayList<>(16);
                        // Query rows not in the pruned record are collected in their member-code
                        // order from sortByMemberNumber.
                        for (Iterator<FloatRows.FloatRow> iterator = queryFloatRow.iterator(); iterator.hasNext(); ) {
                            FloatRows.FloatRow next = iterator.next();
                            if (!recordSet.contains(next)) {
                                notInRecord.add(next);
                            }
                        }
                        recordSet.clear();
                        // queryFloatRow is the list from floatRow.getFloatRows(), the one
                        // sortByMemberNumber sorted above. It is cleared and refilled with the
                        // recorded rows first and the new rows after.
                        queryFloatRow.clear();
                        queryFloatRow.addAll(recordFloatRow);
                        queryFloatRow.addAll(notInRecord);
                    }
                }
            }
        } else {
            // 当用户设置了合计行排序时
            if (CollectionUtils.isNotEmpty(totalRowSortInfo)) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getTemplateBaseInfo().getModelID());
                Set<String> configuredDims = totalRowSortInfo.stream()
                        .map(FixReportSortDiminfoDto::getDimnumber)
                        .collect(Collectors.toSet());

                // For each configured dimension, builds the full member order and writes each
                // row's position in it into sortSeq[index]; a code not in the list gets -1.
                // Example: the list [Root, C1, C2] gives a row holding C2 the value 2.
                for (FixReportSortDiminfoDto fixReportSortDiminfoDto : totalRowSortInfo) {
                    int index = floatRow.getFloatDims().indexOf(fixReportSortDiminfoDto.getDimnumber());
                    long effectiveViewId = getEffectiveViewId(spreadManager, templateModel, areaSetting,
                            fixReportSortDiminfoDto.getDimnumber());
                    List<Member> allMembers;
                    // MEMBER_SEQ takes the model's stored member order for the whole dimension.
                    // Other orderBy values start from the dimension's root member, looked up by
                    // the dimension number itself, and let getAllMembers order each level.
                    if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(fixReportSortDiminfoDto.getOrderBy())) {
                        allMembers = modelCacheHelper.getMemberSort(fixReportSortDiminfoDto.getDimnumber(),
                                effectiveViewId,
                                fixReportSortDiminfoDto.getDimnumber(), RangeEnum.ALL.getIndex());
                    } else {
                        Member member = modelCacheHelper.getMember(fixReportSortDiminfoDto.getDimnumber(),
                                effectiveViewId,
                                fixReportSortDiminfoDto.getDimnumber());
                        allMembers = getAllMembers(member, fixReportSortDiminfoDto.getOrderBy(),fixReportSortDiminfoDto.getSortOrder(),
                                fixReportSortDiminfoDto.getLevelCombo());
                    }
                    List<String> collect = allMembers.stream().map(x -> x.getNumber()).collect(Collectors.toList());
                    for (FloatRows.FloatRow row : floatRow.getFloatRows()) {
                        int index1 = collect.indexOf(row.getColItems().get(index));
                        // The row's sortSeq array is written in place and needs a slot for every
                        // float dimension index.
                        row.getSortSeq()[index] = index1;
                    }
                }

                // 对于未配置排序的维度，按默认（成员序号）排序补充到列表中，确保所有浮动维度都有排序
                List<String> floatDims = floatRow.getFloatDims();
                // Each unconfigured dimension gets positions from the stored member order and an
                // ASC default DTO appended after the configured ones, so it only breaks ties the
                // configured dimensions leave.
                for (int dimIdx = 0; dimIdx < floatDims.size(); dimIdx++) {
                    String dimNumber = floatDims.get(dimIdx);
                    if (!configuredDims.contains(dimNumber)) {
                        long effectiveViewId = getEffectiveViewId(spreadManager, templateModel, areaSetting, dimNumber);
                        List<Member> allMembers = modelCacheHelper.getMemberSort(dimNumber, effectiveViewId,
                                dimNumber, RangeEnum.ALL.getIndex());
                        List<String> collect = allMembers.stream().map(x -> x.getNumber()).collect(Collectors.toList());
                        for (FloatRows.FloatRow row : floatRow.getFloatRows()) {
                            int index1 = collect.indexOf(row.getColItems().get(dimIdx));
                            row.getSortSeq()[dimIdx] = index1;
                        }
                        // The stored index totalRowSortInfo.size() + dimIdx + 1 grows as defaults
                        // are added. sortTotalRowByTemplateConfig chains entries by list position,
                        // not by this index.
                        FixReportSortDiminfoDto defaultDto = new FixReportSortDiminfoDto(
                                SortDirectionEnum.ASC.getValue(),
                                SortOrderByEnum.MEMBER_SEQ.getValue(),
                                totalRowSortInfo.size() + dimIdx + 1,
                                dimNumber,
                                false);
                        // levelCombo must be set explicitly: sortTotalRowByTemplateConfig reads
                        // direction only from levelCombo and skips entries that are neither ASC
                        // nor DESC.
                        defaultDto.setLevelCombo(SortDirectionEnum.ASC.getValue());
                        totalRowSortInfo.add(defaultDto);
                    }
                }
                sortTotalRowByTemplateConfig(floatRow, totalRowSortInfo);
            }
        }
    }

    /**
     * Returns the first area setting whose range text starts with the area number plus a colon, or
     * null when none matches. The colon keeps number R1 from matching a range that begins R10:.
     */
    public static IMultiAreaSetting getAreaRange(FloatRows floatRow, ITemplateModel templateModel) {
        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        for (IMultiAreaSetting areaRange : areaRanges) {
            if (areaRange.getAreaRange().startsWith(floatRow.getNumber() + ":")) {
                return areaRange;
            }
        }
        return null;
    }

    /**
     * Returns member followed by each child's subtree in pre-order, so every parent precedes its
     * descendants, and siblings at each level are ordered by the comparator below. member must be
     * non-null, and the recursion depth equals the tree depth.
     */
    public static List<Member> getAllMembers(Member member, @NotNull String orderBy, @NotNull String sortBy, @NotNull String levelCombo) {
        List<Member> members = new ArrayList<>();
        members.add(member);
        List<Member> children = member.getChildren();
        if (children != null && !children.isEmpty()) {
            List<Member> sortedList = children.stream()
                    .sorted((o1, o2) -> {
                        // SHOW_NUMBER and any unrecognized orderBy both compare getNumber
                        // case-insensitively. The result is ascending when levelCombo and sortBy
                        // are both ASC or both not ASC, and descending otherwise. With levelCombo
                        // DESC, sortTotalRowByTemplateConfig later reverses all positions, so
                        // siblings come out in the sortBy direction with children before their
                        // parent.
                        if (SortOrderByEnum.SHOW_NUMBER.getValue().equals(orderBy)) {
                            if (SortDirectionEnum.ASC.getValue().equals(levelCombo)) {
                                if (SortDirectionEnum.ASC.getValue().equals(sortBy)) {
                                    return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                                } else {
                                    return o2.getNumber().compareToIgnoreCase(o1.getNumber());
                                }
                            } else {
                                if (SortDirectionEnum.ASC.getValue().equals(sortBy)) {
                                    return o2.getNumber().compareToIgnoreCase(o1.getNumber());
                                } else {
                                    return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                                }
                            }
                        } else if (SortOrderByEnum.NAME.getValue().equals(orderBy)) {
                            // NAME collates with the current request's locale; if either name is
                            // empty, the pair compares as equal.
                            Collator instance = Collator.getInstance(RequestContext.get().getLang().getLocale());
                            if (StringUtils.isEmpty(o1.getName()) || StringUtils.isEmpty(o2.getName())) {
                                return 0;
                            }
                            if (SortDirectionEnum.ASC.getValue().equals(levelCombo)) {
                                if (SortDirectionEnum.ASC.getValue().equals(sortBy)) {
                                    return instance.compare(o1.getName(), o2.getName());
                                } else {
                                    return instance.compare(o2.getName(), o1.getName());
                                }
                            } else {
                                if (SortDirectionEnum.ASC.getValue().equals(sortBy)) {
                                    return instance.compare(o2.getName(), o1.getName());
                                } else {
                                    return instance.compare(o1.getName(), o2.getName());
                                }
                            }

                        } else if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(orderBy)) {
                            // MEMBER_SEQ orders siblings by ascending global sequence and ignores
                            // both sortBy and levelCombo.
                            return Integer.compare(o1.getGlobalSeq(), o2.getGlobalSeq());
                        }
                        if (SortDirectionEnum.ASC.getValue().equals(levelCombo)) {
                            if (SortDirectionEnum.ASC.getValue().equals(sortBy)) {
                                return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                            } else {
                                return o2.getNumber().compareToIgnoreCase(o1.getNumber());
                            }
                        } else {
                            if (SortDirectionEnum.ASC.getValue().equals(sortBy)) {
                                return o2.getNumber().compareToIgnoreCase(o1.getNumber());
                            } else {
                                return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                            }
                        }
                    })
                    .collect(Collectors.toList());

            // 递归调用 getAllMembers 方法获取子节点
            for (Member temp : sortedList) {
                // Each child's whole subtree is appended before the next sibling, which keeps the
                // list in pre-order.
                members.addAll(getAllMembers(temp, orderBy, sortBy, levelCombo));
            }
        }
        return members;
    }

    /**
     * 按照详细浮动行排序配置排序
     * <p>
     * 根据用户在模板中配置的详细浮动行排序信息，对数据行进行排序。
     * 与 sortByUserConfig 的区别：支持按成员序号排序，且未配置的维度按默认成员序号排序。
     * </p>
     *
     * @param floatRows        待排序的浮动行数据
     * @param sortInfo         详细浮动行排序配置信息
     * @param modelCacheHelper 模型缓存辅助类，用于按成员序号排序（可为 null）
     * @param spreadManager    电子表格管理器，用于获取维度视图ID（可为 null）
     * @param templateModel    模板模型，用于获取数据集ID（可为 null）
     * @param areaSetting      当前区域设置（可为 null）
     */
    public static void sortByDetailRowConfig(FloatRows floatRows, List<FixReportSortDiminfoDto> sortInfo,
                                             IModelCacheHelper modelCacheHelper, IEbSpreadManager spreadManager,
                                             ITemplateModel templateModel, IMultiAreaSetting areaSetting) {
        // An empty or null row list leaves nothing to sort, so no cache or view lookups are made.
        List<FloatRows.FloatRow> floatRows1 = floatRows.getFloatRows();
        if (CollectionUtils.isEmpty(floatRows1)) {
            return;
        }
        List<String> floatDims = floatRows.getFloatDims();
        Comparator<FloatRows.FloatRow> comparator = null;
        // Configured entries are chained in list order; an entry whose dimension is not a float
        // dimension adds no key.
        for (FixReportSortDiminfoDto fixReportSortDiminfoDto : sortInfo) {
            int index = floatDims.indexOf(fixReportSortDiminfoDto.getDimnumber());
            if (index < 0) {
                continue;
            }
            String orderBy = fixReportSortDiminfoDto.getOrderBy();
            String sortOrder = fixReportSortDiminfoDto.getSortOrder();
            String dimNumber = fixReportSortDiminfoDto.getDimnumber();
            boolean asc = SortDirectionEnum.ASC.getValue().equals(sortOrder);
            long effectiveViewId = getEffectiveViewId(spreadManager, templateModel, areaSetting, dimNumber);
            Comparator<FloatRows.FloatRow> dimComparator;
            if (SortOrderByEnum.SHOW_NUMBER.getValue().equals(orderBy)) {
                // SHOW_NUMBER compares the members' show numbers case-insensitively. It uses the
                // raw code instead when there is no cache or when the member or its show number is
                // missing. Each comparison makes two cache lookups.
                dimComparator = (o1, o2) -> {
                    if (modelCacheHelper == null) {
                        return o1.getColItems().get(index).compareToIgnoreCase(o2.getColItems().get(index));
                    }
                    Member m1 = modelCacheHelper.getMember(dimNumber, effectiveViewId, o1.getColItems().get(index));
                    Member m2 = modelCacheHelper.getMember(dimNumber, effectiveViewId, o2.getColItems().get(index));
                    String s1 = (m1 != null && m1.getShowNumber() != null) ? m1.getShowNumber() : o1.getColItems().get(index);
                    String s2 = (m2 != null && m2.getShowNumber() != null) ? m2.getShowNumber() : o2.getColItems().get(index);
                    return s1.compareToIgnoreCase(s2);
                };
            } else if (SortOrderByEnum.NAME.getValue().equals(orderBy)) {
                Collator instance = Collator.getInstance(Locale.CHINA);
                // NAME reads colItemNames, which defaultSort fills through buildMemberName before
                // calling this method.
                dimComparator = (o1, o2) -> instance.compare(o1.getColItemNames().get(index), o2.getColItemNames().get(index));
            } else if (SortOrderByEnum.MEMBER_SEQ.getValue().equals(orderBy)) {
                // MEMBER_SEQ compares positions in the stored member order; a code absent from the
                // map gets Integer.MAX_VALUE and sorts last. Integer.compare avoids the overflow
                // that subtracting MAX_VALUE would cause.
                Map<String, Integer> seqMap = buildMemberSortSeqMap(modelCacheHelper, spreadManager, templateModel, areaSetting, dimNumber);
                dimComparator = (o1, o2) -> {
                    int seq1 = seqMap.getOrDefault(o1.getColItems().get(index), Integer.MAX_VALUE);
                    int seq2 = seqMap.getOrDefault(o2.getColItems().get(index), Integer.MAX_VALUE);
                    return Integer.compare(seq1, seq2);
                };
            } else {
                dimComparator = Comparator.comparing(x -> x.getColItems().get(index));
            }
            // MEMBER_SEQ is never reversed, so a DESC setting on it still gives the stored
            // ascending order.
            if (!asc && !SortOrderByEnum.MEMBER_SEQ.getValue().equals(orderBy)) {
                dimComparator = dimComparator.reversed();
            }
            comparator = comparator == null ? dimComparator : comparator.thenComparing(dimComparator);
        }
        // 对未配置排序的维度，按成员排序序号排序并追加
        Set<String> configuredDims = sortInfo.stream()
                .map(FixReportSortDiminfoDto::getDimnumber)
                .collect(Collectors.toSet());
        // Every float dimension not named in sortInfo becomes a trailing ascending member-sequence
        // key, in float-dimension order. With a null cache the map is empty, every lookup returns
        // MAX_VALUE, and the key always ties.
        for (int i = 0; i < floatDims.size(); i++) {
            String dimNumber = floatDims.get(i);
            if (!configuredDims.contains(dimNumber)) {
                final int index = i;
                Map<String, Integer> seqMap = buildMemberSortSeqMap(modelCacheHelper, spreadManager, templateModel, areaSetting, dimNumber);
                Comparator<FloatRows.FloatRow> defaultComparator = (o1, o2) -> {
                    int seq1 = seqMap.getOrDefault(o1.getColItems().get(index), Integer.MAX_VALUE);
                    int seq2 = seqMap.getOrDefault(o2.getColItems().get(index), Integer.MAX_VALUE);
                    return Integer.compare(seq1, seq2);
                };
                comparator = comparator == null ? defaultComparator : comparator.thenComparing(defaultComparator);
            }
        }
        if (comparator != null) {
            // The sort is stable, so rows tied on every key keep the member-code order that
            // defaultSort set first.
            floatRows1.sort(comparator);
        }
    }

    /**
     * 根据当前确认的维度视图获取 dimViewId。
     *
     * @param spreadManager   电子表格管理器（可为空）
     * @param templateModel   模板模型，用于获取数据集ID（可为空）
     * @param areaSetting     当前区域设置（可为空）
     * @param dimNumber       维度编码
     * @return 维度视图 ID，0 表示未配置
     */
    private static long getEffectiveViewId(IEbSpreadManager spreadManager, ITemplateModel templateModel,
                                           IMultiAreaSetting areaSetting, String dimNumber) {
        // Without an area setting there is no range start to resolve a view, so 0 (no view) is
        // returned.
        if (areaSetting == null) {
            return 0L;
        }
        // A missing manager or template passes null into the view lookup instead of stopping here.
        Map<String, Long> dimensionViews = spreadManager != null ? spreadManager.getDimemsionViews() : null;
        Long dataSetId = templateModel != null ? templateModel.getTemplateBaseInfo().getDatasetID() : null;
        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dataSetId, dimNumber,
                areaSetting.getAreaRangeStart());
        // A null lookup result also maps to 0, the same value used for no configured view.
        return viewId == null ? 0L : viewId;
    }

    /**
     * 构建成员编码到排序下标的映射，供按成员序号排序时使用。
     * <p>
     * 模型缓存为空时返回空映射。
     * </p>
     */
    private static Map<String, Integer> buildMemberSortSeqMap(IModelCacheHelper modelCacheHelper,
                                                               IEbSpreadManager spreadManager,
                                                               ITemplateModel templateModel,
                                                               IMultiAreaSetting areaSetting,
                                                               String dimNumber) {
        // With no model cache, the empty map makes every member compare equal in the MEMBER_SEQ
        // comparators.
        if (modelCacheHelper == null) {
            return Collections.emptyMap();
        }
        long effectiveViewId = getEffectiveViewId(spreadManager, templateModel, areaSetting, dimNumber);
        List<Member> sortedAll = modelCacheHelper.getMemberSort(dimNumber, effectiveViewId, dimNumber, RangeEnum.ALL.getIndex());
        // A capacity of twice the member count keeps the map below the default load factor, so
        // filling it does not rehash.
        Map<String, Integer> seqMap = new HashMap<>(sortedAll.size() * 2);
        for (int i = 0; i < sortedAll.size(); i++) {
            // The value is the member's index in the sorted list; a member number that appears
            // twice keeps its later index.
            seqMap.put(sortedAll.get(i).getNumber(), i);
        }
        return seqMap;
    }
}
