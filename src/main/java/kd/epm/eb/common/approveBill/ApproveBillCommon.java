/*
 * Holds static helpers over approval bill reports, and the private constructor keeps the class
 * from being instantiated.
 */
package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;

/**
 * 审批单公共方法
 */
public class ApproveBillCommon {

    private ApproveBillCommon() {
    }

    /**
     * 报表的模板 id，去重并保持顺序
     */
    public static List<Long> getTempIds(List<ApproveBillRptTemp> rptTemps) {
        // Insertion order keeps the first occurrence: templates 5, 3, 5 give [5, 3], and an empty
        // list gives an empty list.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            ids.add(rptTemp.getTempId());
        }
        return new ArrayList<>(ids);
    }
}
