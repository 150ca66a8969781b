/*
 * Serializable bean with seven string fields and no logic; setters store values as given, null
 * included.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;

/**
 * 源单据共享DTO。
 */
public class SourceDocItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * docTypeNum and docType are set separately; nothing here checks that they agree.
     */
    private String docTypeNum;
    private String docType;
    private String docCode;
    private String applicant;
    /**
     * The date is a plain string, so no parsing, format or time zone is applied here.
     */
    private String date;
    /**
     * status is a free string with no allowed values enforced here.
     */
    private String status;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getDocTypeNum() { return docTypeNum; }
    public void setDocTypeNum(String docTypeNum) { this.docTypeNum = docTypeNum; }

    public String getDocType() { return docType; }
    public void setDocType(String docType) { this.docType = docType; }

    public String getDocCode() { return docCode; }
    public void setDocCode(String docCode) { this.docCode = docCode; }

    public String getApplicant() { return applicant; }
    public void setApplicant(String applicant) { this.applicant = applicant; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
