/*
 * Carries one import's header id and the ImportResult that matching fills in; the result is
 * created with the context and never replaced.
 */
package kd.epm.eb.business.transfer.core;

/**
 * 导入匹配的上下文：本次导入（eb_bizimport）的 id 与匹配结果
 */
public class TransImportContext {

    private final Long bizImportId;
    private final ImportResult importResult = new ImportResult();

    public TransImportContext(Long bizImportId) {
        this.bizImportId = bizImportId;
    }

    public Long getBizImportId() {
        return bizImportId;
    }

    public ImportResult getImportResult() {
        return importResult;
    }
}
