package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * 报表表格的管理：工作簿及固定报表的各数据区域（动态报表没有数据区域）
 */
public interface IEbSpreadManager {

    IEBook getEbook();

    List<MultiAreaManager> getMultiAreaManager();
}
