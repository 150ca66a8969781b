/*
 * Carries the inputs of one version-copy run between steps. The business model, org view and copy
 * conditions are fixed when it is built. The model id and the dataset list are filled in
 * afterwards through setters, which VersionCopyService reads when it logs a run or checks data
 * locks. It is Serializable, so everything it holds should be serializable too.
 */
package kd.epm.eb.business.versioncopy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * 一次版本复制的执行对象：体系、业务模型、组织视图、方案条件与业务模型的数据集
 */
public class VersionCopySchemeExecuteEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long businessModelId;
    private final Long viewId;
    private final List<VersionCopyConditionDto> versionCopyConditionDtoList;
    /**
     * Not set by the constructor, so it stays null until setModelId is called.
     */
    private Long modelId;
    /**
     * Starts as an empty list, so the getter returns a list rather than null unless the setter is
     * given null.
     */
    private List<Dataset> dateSetList = new ArrayList<>(16);

    public VersionCopySchemeExecuteEntity(Long businessModelId, Long viewId, List<VersionCopyConditionDto> versionCopyConditionDtoList) {
        this.businessModelId = businessModelId;
        this.viewId = viewId;
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public List<VersionCopyConditionDto> getVersionCopyConditionDtoList() {
        return versionCopyConditionDtoList;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Dataset> getDateSetList() {
        return dateSetList;
    }

    public void setDateSetList(List<Dataset> dateSetList) {
        this.dateSetList = dateSetList;
    }
}
