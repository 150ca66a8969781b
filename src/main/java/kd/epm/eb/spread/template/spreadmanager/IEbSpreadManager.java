package kd.epm.eb.spread.template.spreadmanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * 报表表格的管理：工作簿及固定报表的各数据区域（动态报表没有数据区域）
 */
public interface IEbSpreadManager {

    IEBook getEbook();

    List<MultiAreaManager> getMultiAreaManager();

    /** 表格上确认的维度视图（维度编码 → 视图 id）；未记录时为空，按数据集取视图 */
    default Map<String, Long> getDimemsionViews() {
        return new HashMap<>(0);
    }
}
