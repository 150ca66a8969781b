/*
 * Base for the per-system member checks run when mapping rows are imported. Each validator serves
 * one side. isSourceSystem picks the source or target column prefix and the reference flag
 * switches to assist, giving field keys such as sourcenumber, targetname or assistid. Subclasses
 * build code-to-name maps in validRow and call vailNumberAndFillName, which records errors in the
 * import context by row number and writes names back into the rows.
 */
package kd.epm.eb.formplugin.dataintegration.plugin.syssetting.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.billimpexp.ImportContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员映射导入时，一侧系统的成员校验：编码须存在，名称按编码回填
 */
public abstract class MemberMapImpValidator {

    /**
     * 名称列的最大长度
     */
    private static final int NAME_MAX_LENGTH = 200;

    private final SysSettingInfo sysSettingInfo;

    private final ImportContext importContext;

    private final boolean isSourceSystem;

    protected MemberMapImpValidator(SysSettingInfo sysSettingInfo, ImportContext importContext, boolean isSourceSystem) {
        this.sysSettingInfo = sysSettingInfo;
        this.importContext = importContext;
        this.isSourceSystem = isSourceSystem;
    }

    /**
     * 校验导入的行，行号到行数据
     */
    public abstract void validRow(Map<Integer, DynamicObject> rowFromFile);

    public SysSettingInfo getSysSettingInfo() {
        return sysSettingInfo;
    }

    private String getColPrefix(boolean isRef) {
        if (isRef) {
            // Assist wins over the side flag, so reference columns use one prefix on both sides.
            return "assist";
        }
        return isSourceSystem ? "source" : "target";
    }

    protected String getFieldKey(boolean isRef) {
        return getColPrefix(isRef) + "number";
    }

    protected String getNameFieldKey(boolean isRef) {
        return getColPrefix(isRef) + "name";
    }

    protected String getIdFieldKey(boolean isRef) {
        return getColPrefix(isRef) + "id";
    }

    /**
     * 编码不在 numberName 中的行记错误，其余行回填名称（有 numberId 时也回填id），空编码不校验
     */
    protected void vailNumberAndFillName(Map<Integer, DynamicObject> rowFromFile, Map<String, String> numberName,
                                         Map<String, Long> numberId, boolean isRef) {
        String colFieldKey = getFieldKey(isRef);
        String nameFieldKey = getNameFieldKey(isRef);
        // Example on the source side: a row whose sourcenumber 1001 is not in numberName gets a
        // does-not-exist error at its row number and stays unchanged. If 1001 is present,
        // sourcename gets the member name cut to 200 characters, and sourceid is filled when
        // numberId is given.
        rowFromFile.forEach((seq, rowObj) -> {
            String number = rowObj.getString(colFieldKey);
            if (StringUtils.isEmpty(number)) {
                return;
            }
            if (!numberName.containsKey(number)) {
                addFileNotExistErrorInfo(rowObj, seq, colFieldKey, number);
                return;
            }
            rowObj.set(nameFieldKey, checkNameLength(numberName.get(number)));
            if (numberId != null) {
                rowObj.set(getIdFieldKey(isRef), numberId.get(number));
            }
        });
    }

    protected void addFileNotExistErrorInfo(DynamicObject rowObj, Integer seq, String fieldKey, String number) {
        addRowErrorInfo(rowObj, seq, fieldKey, ResManager.loadResFormat("编码“%1”不存在。", "MemberMapImpValidator_1", "epm-eb-formplugin", number));
    }

    protected void addRowErrorInfo(DynamicObject rowObj, Integer seq, String fieldKey, String errorInfo) {
        importContext.addRowError(seq, errorInfo);
    }

    protected String checkNameLength(String name) {
        // A null name passes through unchanged. A 250-character name keeps its first 200
        // characters.
        if (name != null && name.length() > NAME_MAX_LENGTH) {
            return name.substring(0, NAME_MAX_LENGTH);
        }
        return name;
    }
}
