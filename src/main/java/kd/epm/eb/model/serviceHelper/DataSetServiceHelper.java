package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.NewEbAppUtil;

/**
 * 体系的数据集
 */
public class DataSetServiceHelper {

    private DataSetServiceHelper() {
    }

    /**
     * 新建模体系的默认数据集
     */
    public static DynamicObject loadDefault(Long modelId) {
        return NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "id,number,name,model,businessmodel", null);
    }
}
