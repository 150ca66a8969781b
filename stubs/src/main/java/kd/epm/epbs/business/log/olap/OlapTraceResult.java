// Stand-in for the maker's OLAP operation log library: the entries a trace query found.
package kd.epm.epbs.business.log.olap;

import java.util.List;

public class OlapTraceResult {
    private final List<TransactionTraceInfo> infoList;

    public OlapTraceResult(List<TransactionTraceInfo> infoList) {
        this.infoList = infoList;
    }

    public List<TransactionTraceInfo> getInfoList() { return infoList; }
}
