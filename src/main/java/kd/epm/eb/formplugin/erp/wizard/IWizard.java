/*
 * Contract for one step of the distribution scheme wizard: its position and navigation, plus hooks
 * to fill the page from the scheme context, check it, write edits back and produce the detail
 * objects to save.
 */
package kd.epm.eb.formplugin.erp.wizard;

import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/**
 * 分发方案向导的一个步骤：序号、能否上一步/下一步，载入、校验与保存本步骤的数据
 */
public interface IWizard {

    int getIndex();

    boolean hasPrevious();

    boolean hasNext();

    /**
     * 进入本步骤时载入数据，不能进入时为 false
     */
    boolean loadData(ErpSchemeMainPlugin plugin);

    /**
     * 本步骤能否离开
     */
    boolean validate(ErpSchemeMainPlugin plugin);

    /**
     * 把本步骤界面的修改记入方案上下文
     */
    void storeData(ErpSchemeMainPlugin plugin);

    /**
     * 本步骤要保存的分发对象：分配策略编码 → 对象
     */
    Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin);
}
