/*
 * Describes one line of member settings inside a row or column group of a dynamic template. The
 * model and template ids plus partNumber locate the group, row tells whether it is a row or column
 * group, and seq orders lines within it. readOnlyInfoMap holds the member conditions per
 * dimension, and settingType selects which kind of setting applies.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;

/**
 * 动态模板一个行区或列区分组中的一行成员设置：按维度的成员条件，这些成员的行（列）只读或隐藏
 */
public class TemplateRowColReadOnlySettingPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long templateId;
    /**
     * Matches a group by its number, the same kind of value as TemplatePartPojo.getNumber.
     */
    private String partNumber;
    /**
     * True for a row group and false for a column group; defaults to false when never set.
     */
    private boolean row;
    /**
     * Orders this line among the lines of the same group; defaults to 0.
     */
    private int seq;
    private MemberSettingTypeEnum settingType;
    /**
     * Keyed by dimension number; each dimension can carry several MemberCondition entries.
     */
    private Map<String, List<MemberCondition>> readOnlyInfoMap;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public boolean isRow() {
        return row;
    }

    /**
     * The setter is named setIsRow while the getter is isRow; callers that set this by name must
     * use this exact name.
     */
    public void setIsRow(boolean row) {
        this.row = row;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public MemberSettingTypeEnum getSettingType() {
        return settingType;
    }

    public void setSettingType(MemberSettingTypeEnum settingType) {
        this.settingType = settingType;
    }

    public Map<String, List<MemberCondition>> getReadOnlyInfoMap() {
        return readOnlyInfoMap;
    }

    public void setReadOnlyInfoMap(Map<String, List<MemberCondition>> readOnlyInfoMap) {
        this.readOnlyInfoMap = readOnlyInfoMap;
    }
}
