/*
 * Carries the settings of one rolling initialization copy. Source and target data type, version,
 * audit trail and period are fixed at construction. The actual-data settings, roll basis,
 * initialization type and execution record id are filled in afterwards through setters.
 * Serializing an instance requires every Dimension it holds to be serializable as well.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.io.Serializable;

import kd.epm.eb.common.model.Dimension;

/**
 * 滚动初始化的复制对象：源与目标的数据类型、版本、审计追溯与期间（滚动期间），
 * 实际数的数据类型、版本与参考期间，滚动基础（0 以滚动源为基础，1 以实际数为基础）、初始化类型与执行记录
 */
public class RollInitObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Source and target pairs are final and set only by the constructor.
     */
    private final Dimension srcDataType;
    private final Dimension tarDataType;
    private final Dimension srcVersion;
    private final Dimension tarVersion;
    private final Dimension srcTrial;
    private final Dimension tarTrial;
    private final Dimension srcPeriod;
    private final Dimension tarPeriod;
    /**
     * Optional actual-data settings; they stay null until their setters are called.
     */
    private Dimension actualSrcDataType;
    private Dimension actualSrcVersion;
    private Dimension actualSrcPeriod;
    private Dimension actualTarPeriod;
    /**
     * Roll basis as text, with the values described on the class.
     */
    private String rollType;
    private String intiType;
    /**
     * Id of the execution record for this run; null until set.
     */
    private Long logRecordId;

    public RollInitObject(Dimension srcDataType, Dimension tarDataType, Dimension srcVersion, Dimension tarVersion,
                          Dimension srcTrial, Dimension tarTrial, Dimension srcPeriod, Dimension tarPeriod) {
        this.srcDataType = srcDataType;
        this.tarDataType = tarDataType;
        this.srcVersion = srcVersion;
        this.tarVersion = tarVersion;
        this.srcTrial = srcTrial;
        this.tarTrial = tarTrial;
        this.srcPeriod = srcPeriod;
        this.tarPeriod = tarPeriod;
    }

    /** 体系滚动初始化进度的缓存键 */
    public String getProgressKey(Long modelId) {
        // The key depends only on the model, so every initialization object of one model shares
        // the same progress entry: model 12 gives "eb_rollinit_progress_12".
        return "eb_rollinit_progress_" + modelId;
    }

    public Dimension getSrcDataType() {
        return srcDataType;
    }

    public Dimension getTarDataType() {
        return tarDataType;
    }

    public Dimension getSrcVersion() {
        return srcVersion;
    }

    public Dimension getTarVersion() {
        return tarVersion;
    }

    public Dimension getSrcTrial() {
        return srcTrial;
    }

    public Dimension getTarTrial() {
        return tarTrial;
    }

    public Dimension getSrcPeriod() {
        return srcPeriod;
    }

    public Dimension getTarPeriod() {
        return tarPeriod;
    }

    public Dimension getActualSrcDataType() {
        return actualSrcDataType;
    }

    public void setActualSrcDataType(Dimension actualSrcDataType) {
        this.actualSrcDataType = actualSrcDataType;
    }

    public Dimension getActualSrcVersion() {
        return actualSrcVersion;
    }

    public void setActualSrcVersion(Dimension actualSrcVersion) {
        this.actualSrcVersion = actualSrcVersion;
    }

    public Dimension getActualSrcPeriod() {
        return actualSrcPeriod;
    }

    public void setActualSrcPeriod(Dimension actualSrcPeriod) {
        this.actualSrcPeriod = actualSrcPeriod;
    }

    public Dimension getActualTarPeriod() {
        return actualTarPeriod;
    }

    public void setActualTarPeriod(Dimension actualTarPeriod) {
        this.actualTarPeriod = actualTarPeriod;
    }

    public String getRollType() {
        return rollType;
    }

    public void setRollType(String rollType) {
        this.rollType = rollType;
    }

    public String getIntiType() {
        return intiType;
    }

    public void setIntiType(String intiType) {
        this.intiType = intiType;
    }

    public Long getLogRecordId() {
        return logRecordId;
    }

    public void setLogRecordId(Long logRecordId) {
        this.logRecordId = logRecordId;
    }
}
