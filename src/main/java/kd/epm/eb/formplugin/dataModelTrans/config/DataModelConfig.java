/*
 * Holds the static configuration for model transfer, built once when the class loads.
 */
package kd.epm.eb.formplugin.dataModelTrans.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 体系传输的配置
 */
public class DataModelConfig {

    /** 成员表：各维度的成员树表，自定义维度共用一张 */
    public static final List<String> membertable;

    static {
        // The set keeps enum order and drops repeats, so dimensions sharing a table list it once.
        Set<String> tables = new LinkedHashSet<>();
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            tables.add(dimension.getMemberTreeTable());
        }
        // The list is read-only; add or remove throws UnsupportedOperationException.
        membertable = Collections.unmodifiableList(new ArrayList<>(tables));
    }

    private DataModelConfig() {
    }
}
