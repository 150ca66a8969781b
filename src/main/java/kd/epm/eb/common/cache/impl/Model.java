/*
 * Cached model header built from an epm_model row, plus a map of its dimensions that
 * ModelCacheHelper fills in seq order during loading. The report type string is compared with
 * ApplicationTypeEnum indexes to tell which application the model belongs to.
 */
package kd.epm.eb.common.cache.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系（epm_model）：其类型 reporttype 为应用类型的 index。
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String showNumber;
    private String reportType;
    private Object version;
    /**
     * Live map returned by getDimensions; LinkedHashMap keeps the loader's insertion order, which
     * is ascending dimension seq.
     */
    private final Map<Long, Dimension> dimensions = new LinkedHashMap<>(16);

    public Model() {
    }

    public Model(Long id, String number, String name) {
        super(id, number, name);
    }

    /** 由体系实体（epm_model）构造，不含维度。 */
    public static Model of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Model model = new Model(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
        model.setShowNumber(obj.getString("shownumber"));
        model.setReportType(obj.getString("reporttype"));
        // Read with get rather than a typed getter, so whatever type the entity stores is kept as
        // it is.
        model.setVersion(obj.get("version"));
        return model;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public boolean isModelByEB() {
        // equals is called on the enum index, so a null reportType yields false instead of an
        // exception.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    public boolean isModelByBGMD() {
        return ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }

    /** 体系版本：导入导出时核对。 */
    public Object getVersion() {
        return version;
    }

    public void setVersion(Object version) {
        this.version = version;
    }

    /** 维度 id 到维度。 */
    public Map<Long, Dimension> getDimensions() {
        return dimensions;
    }
}
