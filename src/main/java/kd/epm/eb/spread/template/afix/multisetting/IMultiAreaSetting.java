/*
 * Describes one data area of a fixed template as read from JSON; the Jackson annotation makes
 * every deserialized instance a MultiAreaSetting. The start-cell and start-position accessors
 * derive from the range. Floating is described by the float direction together with the float
 * infos, each of which locates one floating part.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 固定模板的一个数据区域：区域范围（如 "B3:F10"）、行维与列维、表头、区域表格，及浮动设置（floatOnWhere：-1 不浮动，0 行浮动，1 列浮动）
 */
@JsonDeserialize(as = MultiAreaSetting.class)
public interface IMultiAreaSetting {

    String getAreaRange();

    /** 区域起始单元格，如 "B3" */
    String getAreaRangeStart();

    /** 区域起始单元格的坐标 "x:y"（从 0 起） */
    String getStartPosition();

    List<String> getRowdims();

    List<String> getColdims();

    /** 维度编码 → 在区域上展示的自定义属性 */
    Map<String, List<PropertyObj>> getDimPropertys();

    List<IHeaderInfo> getRowHeaders();

    List<IHeaderInfo> getColHeaders();

    ISheet getAreaSheet();

    int getFloatOnWhere();

    void setFloatOnWhere(int floatOnWhere);

    /**
     * Each entry places one floating part by its offsets from the area's start.
     */
    List<FloatInfo> getFloatInfos();

    void setFloatInfos(List<FloatInfo> floatInfos);

    FixReportRowSeqDto getRowSeq();

    void setRowSeq(FixReportRowSeqDto rowSeq);
}
