/*
 * Serializable request bean for opening a source document, carrying an id, a document type number,
 * a document code and a member map. The setters store values as given, with no checks, so null
 * passes through.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;

/**
 * 打开来源单据请求Req。
 */
public class OpenSourceDocReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String docTypeNum;
    private String docCode;
    /**
     * The setter keeps the caller's map itself, so later changes to it show through here.
     */
    private Map<String, String> memInfo;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getDocTypeNum() { return docTypeNum; }
    public void setDocTypeNum(String docTypeNum) { this.docTypeNum = docTypeNum; }

    public String getDocCode() { return docCode; }
    public void setDocCode(String docCode) { this.docCode = docCode; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }
}
