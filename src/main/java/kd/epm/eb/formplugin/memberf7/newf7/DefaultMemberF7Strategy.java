/*
 * Supplies dimension lists, per-dimension parameters and collected results for a member F7
 * selection dialog, working from parameter maps the caller passes in. A factory method sets the
 * instance to member mode (MemberF7Parameter values) or range mode (RangeF7Param values), and the
 * other map is left empty or null. loadAllDimensions lists the configured dimensions in the PAGE
 * area. buildF7Parameter, buildRangeF7Param and shouldShowF7 answer queries for a single
 * dimension. Each handleReturnData call stores one dimension's returned rows in resultMap, and
 * getReturnValue turns the stored rows into a ListSelectedRowCollection per dimension, so it
 * returns null until at least one dimension has reported.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.member.f7.IMemberF7DataStrategy;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 默认成员F7策略实现<br>
 * 
 * <p>实现 IMemberF7DataStrategy 接口。
 * 支持模式：</p>
 * <ul>
 *   <li>成员选择：{@link #ofMemberF7(Map)} - 使用 MemberF7Parameter</li>
 *   <li>范围选择：{@link #ofRangeF7(Map)} - 使用 RangeF7Param</li>
 * </ul>
 * 
 * <p>示例：</p>
 * <pre>
 * // 成员维度选择
 * Map&lt;String, MemberF7Parameter&gt; memberParam = new HashMap&lt;&gt;();
 * memberParam.put("Account", accountParam);
 * DefaultMemberF7Strategy memberStrategy = DefaultMemberF7Strategy.ofMemberF7(memberParam);
 * 
 * // 范围选择
 * Map&lt;String, RangeF7Param&gt; rangeParam = new HashMap&lt;&gt;();
 * rangeParam.put("Account", rangeParam1);
 * DefaultMemberF7Strategy rangeStrategy = DefaultMemberF7Strategy.ofRangeF7(rangeParam);
 * </pre>
 */
public class DefaultMemberF7Strategy implements IMemberF7DataStrategy {

    /** 成员F7参数Map（成员选择模式时非空，范围选择模式时为空） */
    private Map<String, MemberF7Parameter> dimParamMap;

    /** 范围F7参数Map（范围选择模式时非空，成员选择模式时为空） */
    private Map<String, RangeF7Param> dimRangeParamMap;

    /** 各维度的选择结果，key: dimNumber, value: 返回的成员数据列表 */
    private transient Map<String, List<Map<String, String>>> resultMap = new LinkedHashMap<>();

    /** 缓存从 MemberF7Parameter 中提取的 selectIds，key: dimNumber, value: selectIds */
    private Map<String, List<String>> dimSelectIdsBackup;

    /** 维度名称映射（仅用于范围选择模式，key: dimNumber, value: dimName） */
    private Map<String, String> dimNameMap;

    /**
     * 私有构造函数（防止外部直接创建）
     */
    private DefaultMemberF7Strategy() {
    }

    /**
     * 创建成员选择模式的策略<br>
     * <p>同时备份各维度参数中已有的 selectIds</p>
     *
     * @param dimParamMap 维度参数Map（key: dimNumber, value: param）
     * @return DefaultMemberF7Strategy 实例
     */
    public static DefaultMemberF7Strategy ofMemberF7(Map<String, MemberF7Parameter> dimParamMap) {
        DefaultMemberF7Strategy s = new DefaultMemberF7Strategy();
        // A null argument becomes an empty map, so later iteration and get calls need no null
        // check.
        s.dimParamMap = dimParamMap != null ? dimParamMap : Collections.emptyMap();

        // 从 MemberF7Parameter 中提取 selectIds 并备份
        s.dimSelectIdsBackup = new LinkedHashMap<>();
        // Only non-empty selectIds lists are backed up, each copied into a new ArrayList so later
        // changes to the parameter's own list leave the backup as it was; buildF7Parameter
        // restores from this backup.
        for (Map.Entry<String, MemberF7Parameter> entry : s.dimParamMap.entrySet()) {
            List<String> ids = entry.getValue().getSelectIds();
            if (ids != null && !ids.isEmpty()) {
                s.dimSelectIdsBackup.put(entry.getKey(), new ArrayList<>(ids));
            }
        }

        return s;
    }

    /**
     * 创建范围选择模式的策略<br>
     * <p><strong>注意：</strong>如果需要显示维度名称，请使用 {@link #ofRangeF7(Map, Map)} 方法</p>
     *
     * @param dimRangeParamMap 范围参数Map（key: dimNumber, value: RangeF7Param）
     * @return DefaultMemberF7Strategy 实例
     */
    public static DefaultMemberF7Strategy ofRangeF7(Map<String, RangeF7Param> dimRangeParamMap) {
        return ofRangeF7(dimRangeParamMap, null);
    }

    /**
     * 创建范围选择模式的策略（带维度名称）<br>
     *
     * @param dimRangeParamMap 范围参数Map（key: dimNumber, value: RangeF7Param）
     * @param dimNameMap       维度名称Map（key: dimNumber, value: dimName，可为null）
     * @return DefaultMemberF7Strategy 实例
     */
    public static DefaultMemberF7Strategy ofRangeF7(Map<String, RangeF7Param> dimRangeParamMap, 
                                                    Map<String, String> dimNameMap) {
        DefaultMemberF7Strategy s = new DefaultMemberF7Strategy();
        // In range mode the member map is empty, so loadAllDimensions adds no member entries,
        // shouldShowF7 returns false for every dimension and buildF7Parameter returns null;
        // dimSelectIdsBackup stays null.
        s.dimParamMap = Collections.emptyMap();
        s.dimRangeParamMap = dimRangeParamMap != null ? dimRangeParamMap : Collections.emptyMap();
        // Stored as given and may be null; loadAllDimensions then falls back to the dimension
        // number as the name.
        s.dimNameMap = dimNameMap;
        return s;
    }


    /**
     * 根据第一个参数值推断模式<br>
     * <p><strong>注意：</strong>如果需要传入维度名称，请使用 {@link #of(Map, Map)} 方法</p>
     *
     * @param dimParamMap 维度参数Map（可为 MemberF7Parameter Map 或 RangeF7Param Map）
     * @return DefaultMemberF7Strategy 实例
     */
    @SuppressWarnings("rawtypes")
    public static DefaultMemberF7Strategy of(Map<String, Object> dimParamMap) {
        return of(dimParamMap, null);
    }

    /**
     * 根据第一个参数值推断模式（带维度名称）<br>
     *
     * @param dimParamMap 维度参数Map（可为 MemberF7Parameter Map 或 RangeF7Param Map）
     * @param dimNameMap  维度名称Map（key: dimNumber, value: dimName，可为null，仅范围F7模式使用）
     * @return DefaultMemberF7Strategy 实例
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DefaultMemberF7Strategy of(Map<String, Object> dimParamMap, Map<String, String> dimNameMap) {
        // A null or empty map yields a member-mode instance with no dimensions.
        if (dimParamMap == null || dimParamMap.isEmpty()) {
            return ofMemberF7(Collections.emptyMap());
        }
        // The mode depends only on the first value in the map's iteration order. Every other value
        // must be of the same type, or the cast in the copy loop throws ClassCastException.
        Object firstValue = dimParamMap.values().iterator().next();
        if (firstValue instanceof RangeF7Param) {
            Map<String, RangeF7Param> rangeMap = new LinkedHashMap<>();
            dimParamMap.forEach((k, v) -> {
                @SuppressWarnings("unchecked")
                RangeF7Param param = (RangeF7Param) v;
                rangeMap.put(k, param);
            });
            return ofRangeF7(rangeMap, dimNameMap);
        } else {
            // 默认按 MemberF7Parameter 处理
            Map<String, MemberF7Parameter> memberMap = new LinkedHashMap<>();
            // Any first value that is not a RangeF7Param, null included, takes this path;
            // dimNameMap is not used in member mode.
            dimParamMap.forEach((k, v) -> {
                MemberF7Parameter param = (MemberF7Parameter) v;
                memberMap.put(k, param);
            });
            return ofMemberF7(memberMap);
        }
    }

    /**
     * 仅构建维度列表所需的基础字段（number/name/entity/shortnumber/seq/sign/id），
     * 所有维度放在 PAGE 区域，ROW/COL 为空
     */
    @Override
    public Map<String, List<Map<String, String>>> loadAllDimensions() {
        // 构建成员F7维度列表
        List<Map<String, String>> pageDims = new ArrayList<>(16);
        // The index carries on across both loops, so seq values never restart: two member
        // dimensions get seq 0 and 1, and a following range dimension gets 2.
        int index = 0;
        for (Map.Entry<String, MemberF7Parameter> entry : dimParamMap.entrySet()) {
            String dimNumber = entry.getKey();
            MemberF7Parameter param = entry.getValue();

            Map<String, String> dimInfo = new HashMap<>(8);
            dimInfo.put("number", dimNumber);
            
            // 名称：优先使用 MemberF7Parameter 中设置的维度名称
            String dimName = param.getDimensionName() != null ? param.getDimensionName() : dimNumber;
            dimInfo.put("name", dimName);
            
            // 实体：使用 MemberF7Parameter 中的实体编码
            String entity = param.entityNumber() != null ? param.entityNumber() : "";
            dimInfo.put("entity", entity);
            
            dimInfo.put("shortnumber", "");
            dimInfo.put("seq", String.valueOf(index));
            // The sign joins the entity code and the index, e.g. entity "Account" at index 1 gives
            // "Account1"; with no entity code it is just the index, e.g. "0".
            dimInfo.put("sign", entity + index);
            dimInfo.put("id", "");
            pageDims.add(dimInfo);
            index++;
        }
        
        // ===== 构建范围F7维度列表 并合并 =====
        if (dimRangeParamMap != null && !dimRangeParamMap.isEmpty()) {
            for (Map.Entry<String, RangeF7Param> entry : dimRangeParamMap.entrySet()) {
                String dimNumber = entry.getKey();
                RangeF7Param param = entry.getValue();

                Map<String, String> dimInfo = new HashMap<>(8);
                dimInfo.put("number", dimNumber);
                
                // The name comes from dimNameMap when it has the key, even if the mapped value is
                // null; otherwise the dimension number is used.
                String dimName = (dimNameMap != null && dimNameMap.containsKey(dimNumber)) 
                        ? dimNameMap.get(dimNumber) : dimNumber;
                dimInfo.put("name", dimName);
                dimInfo.put("entity", "");
                dimInfo.put("shortnumber", "");
                dimInfo.put("seq", String.valueOf(index));
                // An explicit sign on the RangeF7Param wins; otherwise it is the number plus the
                // index, e.g. "Period" at index 2 gives "Period2".
                String sign = param.getSign() != null ? param.getSign() : dimNumber + index;
                dimInfo.put("sign", sign);
                dimInfo.put("id", "");
                
                pageDims.add(dimInfo);
                index++;
            }
        }

        // Every dimension goes under the PAGE key, and ROW and COL get empty lists.
        Map<String, List<Map<String, String>>> result = new HashMap<>(4);
        result.put(TemplateAreaEnum.PAGE.getNumber(), pageDims);
        result.put(TemplateAreaEnum.ROW.getNumber(), Collections.emptyList());
        result.put(TemplateAreaEnum.COL.getNumber(), Collections.emptyList());
        return result;
    }

    @Override
    public MemberF7Parameter buildF7Parameter(String dimNumber, String areaType) {
        // Returns the same object held in the caller's map, so restoring selectIds below changes
        // the caller's parameter too; a dimension that is not in the map returns null.
        MemberF7Parameter param = dimParamMap.get(dimNumber);
        
        // 确保 selectIds 被正确传递：
        // 如果 param 存在但 selectIds 为空，尝试从备份中恢复
        if (param != null && dimSelectIdsBackup != null) {
            // Restores the ids only when a non-empty backup exists and the parameter's current
            // list is null or empty; a non-empty current list is left alone.
            List<String> backedUpIds = dimSelectIdsBackup.get(dimNumber);
            if (backedUpIds != null && !backedUpIds.isEmpty() && 
                (param.getSelectIds() == null || param.getSelectIds().isEmpty())) {
                // 恢复 selectIds
                param.setSelectIds(backedUpIds);
            }
        }
        
        return param;
    }

    @Override
    public RangeF7Param buildRangeF7Param(String dimNumber, String areaType) {
        // Returns null in member mode (map null) and for any dimension without a range parameter.
        return dimRangeParamMap != null ? dimRangeParamMap.get(dimNumber) : null;
    }

    @Override
    public boolean shouldShowF7(String dimNumber) {
        // False for every dimension in range mode or when no member dimensions were given.
        if (dimParamMap == null || dimParamMap.isEmpty()) {
            return false;
        }
        MemberF7Parameter param = dimParamMap.get(dimNumber);
        if (param == null) {
            // A dimension missing from a non-empty member map still shows the F7; one that is
            // present shows it only when functionType is 0.
            return true;
        }
        // 仅 functionType 为 0 时显示F7
        return param.getFunctionType() == 0;
    }

    /**
     * 处理返回数据
     *
     * @param areaType           区域类型（PAGE/ROW/COL）
     * @param dimNumber          维度编码
     * @param focusNodeNumber    聚焦节点编码
     * @param viewId             视图ID
     * @param returnDataList     返回的成员数据列表
     * @param propSettingString  属性设置字符串
     */
    @Override
    public void handleReturnData(String areaType, String dimNumber, String focusNodeNumber,
                               Long viewId, List<Map<String, String>> returnDataList, String propSettingString) {
        // resultMap is transient, so it can be null after deserialization; it is recreated here
        // and in getReturnValue.
        if (resultMap == null) {
            resultMap = new LinkedHashMap<>();
        }
        // 按维度编码放入结果Map
        resultMap.put(dimNumber, returnDataList);
    }

    /**
     * 获取返回值<br>
     * 将结果Map转换为 Map&lt;String, ListSelectedRowCollection&gt;，key为dimNumber，value为该维度选中的成员列表。
     *
     * @return 返回值（Map&lt;String, ListSelectedRowCollection&gt;）或 null
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object getReturnValue() {
        if (resultMap == null) {
            resultMap = new LinkedHashMap<>();
        }
        if (resultMap.isEmpty()) {
            // Returns null, not an empty map, when no dimension has reported results.
            return null;
        }

        // 遍历 resultMap，将每个维度的选中结果转换为 ListSelectedRowCollection
        Map<String, ListSelectedRowCollection> dimCollectionMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<Map<String,String>>> entry : resultMap.entrySet()) {
            String dimNumber = entry.getKey();
            ListSelectedRowCollection collection = new ListSelectedRowCollection();
            for (Map<String, String> dataMap : entry.getValue()) {
                // 构建 ListSelectedRow
                ListSelectedRow row = new ListSelectedRow();
                row.setDataMap(new HashMap<>());
                // Each row's "id" is copied into "memberid". Missing id-like fields default to "0"
                // and text fields to "". For example {"id":"101","number":"A1"} becomes memberid
                // 101, number A1, viewid 0, pid 0, exclude 0, with name, scope and type empty.
                row.getDataMap().put("memberid", dataMap.getOrDefault("id", "0"));
                row.getDataMap().put("scope", dataMap.getOrDefault("scope", ""));
                row.getDataMap().put("number", dataMap.getOrDefault("number", ""));
                row.getDataMap().put("name", dataMap.getOrDefault("name", ""));
                row.getDataMap().put("viewid", dataMap.getOrDefault("viewid", "0"));
                row.getDataMap().put("pid", dataMap.getOrDefault("pid", "0"));
                row.getDataMap().put("type", dataMap.getOrDefault("type", ""));
                row.getDataMap().put("exclude", dataMap.getOrDefault("exclude", "0"));
                collection.add(row);
            }
            dimCollectionMap.put(dimNumber, collection);
        }
        // Keys are dimension numbers in the order they first reported.
        return dimCollectionMap;
    }

    @Override
    public boolean needPartitionInit() {
        // This strategy never asks for partition initialization.
        return false;
    }

    @Override
    public String getOriginalModel() {
        // No original model is provided; callers get null.
        return null;
    }
}
