// Stand-in for the maker's OLAP operation log library: a log entry with its trace message.
package kd.epm.epbs.business.log.olap;

import java.io.Serializable;

public class TransactionTraceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final OlapOpLog opLog;
    private String traceMsg;

    public TransactionTraceInfo(OlapOpLog opLog) {
        this.opLog = opLog;
    }

    public OlapOpLog getOpLog() { return opLog; }

    public String getTraceMsg() { return traceMsg; }
    public void setTraceMsg(String traceMsg) { this.traceMsg = traceMsg; }
}
