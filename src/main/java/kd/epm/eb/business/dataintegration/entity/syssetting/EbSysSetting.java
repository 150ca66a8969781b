/*
 * Restored from JSON by desSysSetting when the scheme type is EB. getDimMappingView reads the view
 * key straight from the stored JSON text, so renaming the view property would break that lookup.
 * Each ref field mirrors dim or dataset for the auxiliary group.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * EB设置：维度、视图、数据集，辅助字段的维度和数据集
 */
public class EbSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long dim;
    /**
     * Collected per dimension by getDimMappingView; a null view is skipped there.
     */
    private Long view;
    private Long dataset;
    private Long refDim;
    private Long refDataset;

    public Long getDim() {
        return dim;
    }

    public void setDim(Long dim) {
        this.dim = dim;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
    }

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public Long getRefDim() {
        return refDim;
    }

    public void setRefDim(Long refDim) {
        this.refDim = refDim;
    }

    public Long getRefDataset() {
        return refDataset;
    }

    public void setRefDataset(Long refDataset) {
        this.refDataset = refDataset;
    }
}
