package kd.epm.eb.business.billimpexp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 分录导入导出的业务处理，按参数 IMPORTHANDLERCLASSNAME 中的类名创建
 */
public interface IBillImpExpHandler {

    /**
     * 按界面和导入导出参数初始化
     */
    void init(IFormView formView, Map<String, Object> params);

    /**
     * 调整模板的列配置
     */
    void updateColConfig(BillColGroup colConfig);

    /**
     * 校验从文件读出的行（行号到行数据），错误记到 context 中
     */
    default void validRows(Map<Integer, DynamicObject> rows, ImportContext context) {
    }
}
