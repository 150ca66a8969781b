/*
 * Bundles one approval-bill submission: the key of the button that started it, the report process
 * type, the reports included and their dimension scope. It only groups these objects, and the
 * report list and dimension object are held by reference exactly as passed to the setters.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.List;

/**
 * 审批单提交信息
 */
public class ApproveBillSubMitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String btnKey;
    private String rptProcessType;
    /**
     * Each entry describes one report, and ApproveBillCommon.getTempIds can draw the distinct
     * template ids from this list.
     */
    private List<ApproveBillRptTemp> rptTemps;
    private ApproveBillSubMitDim submitDims;

    public String getBtnKey() {
        return btnKey;
    }

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public String getRptProcessType() {
        return rptProcessType;
    }

    public void setRptProcessType(String rptProcessType) {
        this.rptProcessType = rptProcessType;
    }

    public List<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(List<ApproveBillRptTemp> rptTemps) {
        this.rptTemps = rptTemps;
    }

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDim submitDims) {
        this.submitDims = submitDims;
    }
}
