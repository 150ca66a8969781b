/*
 * Serializable holder for an import into a dimension: the dimension number string and two enum
 * values, AccountSystemInportTypeEnum and DefinedImpSourceEnum. Only void setters are declared,
 * each storing its argument as given.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;

/**
 * 同步基础资料页面的导入参数：目标维度与来源
 */
public class SystemImportPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;
    /**
     * Enum fields serialize by constant name, so renaming a constant breaks reading objects
     * serialized before the rename.
     */
    private AccountSystemInportTypeEnum accountSystemInportTypeEnum;
    private DefinedImpSourceEnum definedImpSourceEnum;

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public void setAccountSystemInportTypeEnum(AccountSystemInportTypeEnum accountSystemInportTypeEnum) {
        this.accountSystemInportTypeEnum = accountSystemInportTypeEnum;
    }

    public void setDefinedImpSourceEnum(DefinedImpSourceEnum definedImpSourceEnum) {
        this.definedImpSourceEnum = definedImpSourceEnum;
    }
}
