/*
 * Mutable holder of one detail row's metric settings. build resets it to a row's metric with the
 * default currency type and two decimals, so one instance can be reused row after row.
 */
package kd.epm.eb.common.versionconstrast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 版本差异明细一行的度量信息：度量编码、数据类型、精度
 */
public class VersionConstrastData {

    private String metricNumber;

    /**
     * CURRENCY and 2 are the defaults that a new instance, and every call to build, start from.
     */
    private MetricDataTypeEnum metricDataType = MetricDataTypeEnum.CURRENCY;

    private int decimalNum = 2;

    /**
     * Resets the data to the metric of one detail row; the type and the precision are set
     * afterwards from the metric.
     */
    public void build(DynamicObject vcreport) {
        this.metricNumber = vcreport.getString("metric.number");
        this.metricDataType = MetricDataTypeEnum.CURRENCY;
        this.decimalNum = 2;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public MetricDataTypeEnum getMetricDataType() {
        return metricDataType;
    }

    public void setMetricDataType(MetricDataTypeEnum metricDataType) {
        this.metricDataType = metricDataType;
    }

    public int getDecimalNum() {
        return decimalNum;
    }

    public void setDecimalNum(int decimalNum) {
        this.decimalNum = decimalNum;
    }
}
