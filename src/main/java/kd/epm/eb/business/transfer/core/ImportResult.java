/*
 * Collects the outcome of one matching run: text errors that stop matching of the whole file, and
 * per-category row counts fed by count.
 */
package kd.epm.eb.business.transfer.core;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.transfer.constants.TransCategoryEnum;

/**
 * 一次导入匹配的结果：全局错误（文件不可用），以及待导入、异常、无变更的记录数
 */
public class ImportResult {

    private final List<String> globalErrors = new ArrayList<>();
    private int totalOkCount;
    private int totalErrorCount;
    private int totalUnchangedCount;

    public void addGlobalError(String error) {
        globalErrors.add(error);
    }

    public boolean hasGlobalError() {
        return !globalErrors.isEmpty();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getGlobalErrors() {
        return globalErrors;
    }

    /**
     * Compares the code with the TransCategoryEnum codes: "1" adds to ok and "3" to errors, while
     * any other code, null included, counts as unchanged.
     */
    public void count(String category) {
        if (TransCategoryEnum.WAIT_IMPORT.getType().equals(category)) {
            totalOkCount++;
        } else if (TransCategoryEnum.ERROR.getType().equals(category)) {
            totalErrorCount++;
        } else {
            totalUnchangedCount++;
        }
    }

    public int getTotalOkCount() {
        return totalOkCount;
    }

    public int getTotalErrorCount() {
        return totalErrorCount;
    }

    public int getTotalUnchangedCount() {
        return totalUnchangedCount;
    }
}
