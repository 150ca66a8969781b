/*
 * Defines the data source behind the member selection page. The page asks it for dimensions per
 * area, builds a member F7 or a range F7 per dimension as shouldShowF7 decides, feeds each
 * selection back through handleReturnData, and reads getReturnValue on confirm. Because it is
 * Serializable, an implementation's state must serialize.
 */
package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.entity.memberF7.RangeF7Param;

/**
 * 成员选择页面（各区域、各维度选成员）的数据来源：列出维度、给出各维度的成员 F7 或范围 F7 参数、接收选择结果，
 * 并给出页面关闭时返回的值。可序列化后作为页面参数 dataStrategy 传入。
 */
public interface IMemberF7DataStrategy extends Serializable {

    /** 各区域（PAGE/ROW/COL）的维度：number、name、entity、shortnumber、seq、sign、id */
    Map<String, List<Map<String, String>>> loadAllDimensions();

    /** 维度的成员 F7 参数；没有时为 null */
    MemberF7Parameter buildF7Parameter(String dimNumber, String areaType);

    /** 维度的范围 F7 参数；没有时为 null */
    default RangeF7Param buildRangeF7Param(String dimNumber, String areaType) {
        // By default, no dimension offers a range F7.
        return null;
    }

    /** 维度以成员 F7（而不是范围 F7）选择 */
    boolean shouldShowF7(String dimNumber);

    /** 打开时要按分区初始化行列区域 */
    boolean needPartitionInit();

    /** 接收一个维度的选择结果 */
    void handleReturnData(String areaType, String dimNumber, String focusNodeNumber, Long viewId,
                          List<Map<String, String>> returnDataList, String propSettingString);

    /** 页面确定时返回给调用方的值 */
    Object getReturnValue();

    /** 打开时的原始模型（用于判断是否修改过），没有时为 null */
    String getOriginalModel();
}
