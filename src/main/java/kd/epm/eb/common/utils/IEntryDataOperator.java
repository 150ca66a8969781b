/*
 * Fills entry grid rows through the implementing model. New rows are appended in one batch, then
 * each row is handed, with its position, to a callback that sets its fields.
 */
package kd.epm.eb.common.utils;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.formplugin.report.batchexport.ForObject;

/**
 * 分录批量填数：新建若干行后逐行交给回调填值，回调收到的是 {@link ForObject}（行号与行数据）。
 */
public interface IEntryDataOperator {

    IDataModel getModel();

    /**
     * 在分录末尾新增 rowCount 行并逐行填值
     */
    default void batchCreateEntryData(String entryKey, int rowCount, Consumer<Object> operator) {
        if (rowCount <= 0) {
            return;
        }
        // The returned array holds the new rows' indexes in the entry collection; the counter i
        // passed to ForObject is the 0-based position within this batch, not that index.
        int[] rows = getModel().batchCreateNewEntryRow(entryKey, rowCount);
        DynamicObjectCollection entry = getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = entry.get(rows[i]);
            operator.accept(new ForObject(i, row));
        }
    }

    /**
     * 清空分录后重新填入 rowCount 行
     */
    default void reloadEntryData(String entryKey, int rowCount, Consumer<Object> operator) {
        // Deletion comes first, so a rowCount of zero or less leaves the entry empty.
        getModel().deleteEntryData(entryKey);
        batchCreateEntryData(entryKey, rowCount, operator);
    }
}
