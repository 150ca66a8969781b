/*
 * The default is limit 0 with the over-limit error on. BgmdShrekDao.read caps rows only when the
 * error is off and the limit is positive.
 */
package kd.epm.eb.common.olapdao;

/**
 * 读多维库的选项：最多取多少个单元格，超出时是否报错。
 */
public class OlapReadOption {
    private long fetchOlapDataLimit;
    private boolean dataOverLimitThrowErr = true;

    public long getFetchOlapDataLimit() { return fetchOlapDataLimit; }
    public void setFetchOlapDataLimit(long fetchOlapDataLimit) { this.fetchOlapDataLimit = fetchOlapDataLimit; }

    /** 最多读取的单元格数，即不报错的读取上限。 */
    public void setTop(int top) {
        // The int widens to long, and setting top also switches off the error flag.
        this.fetchOlapDataLimit = top;
        this.dataOverLimitThrowErr = false;
    }

    public boolean isDataOverLimitThrowErr() { return dataOverLimitThrowErr; }
    public void setDataOverLimitThrowErr(boolean dataOverLimitThrowErr) { this.dataOverLimitThrowErr = dataOverLimitThrowErr; }
}
