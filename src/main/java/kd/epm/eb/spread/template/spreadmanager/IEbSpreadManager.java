/*
 * Declares the contract for a report's spreadsheet manager. It holds the workbook and, for fixed
 * reports, the list of data area managers. Once the template has been built into the grid, it
 * answers which dimension members sit on each row and column of the value area. The row and column
 * member lookups read what buildReportManager recorded, so they only hold values after that build
 * has run on a template.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * 报表表格的管理：工作簿及固定报表的各数据区域（动态报表没有数据区域）
 */
public interface IEbSpreadManager {

    IEBook getEbook();

    List<MultiAreaManager> getMultiAreaManager();

    /** 表格上确认的维度视图（维度编码 → 视图 id）；未记录时为空，按数据集取视图 */
    default Map<String, Long> getDimemsionViews() {
        // Returns a new, empty, mutable map on every call. Implementations that record no views
        // therefore report none, and anything written into the returned map is not kept.
        return new HashMap<>(0);
    }

    void setEbook(IEBook ebook);

    void setNeedCheckPerm(boolean needCheckPerm);

    /** 表格所用的模板（模型、维度视图、行列分区） */
    void initModelObj(ITemplateModel templateModel);

    /** 按模板的行列分区展开成员，生成表头并记下各行、各列的维度成员 */
    void buildReportManager(ITemplateModel templateModel);

    /** 行分区的维度编码 */
    List<String> getRowpartitionDims();

    /** 列分区的维度编码 */
    List<String> getColpartitionDims();

    /** 表格第 row 行的行维成员（维度编码 → 成员）；不在数值区时为 null */
    Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row);

    /** 表格第 col 列的列维成员（维度编码 → 成员）；不在数值区时为 null */
    Map<String, CellDimMember> getColpartitionDimMemsByCol(int col);

    /** 页面维、视点维的当前成员 */
    Map<String, PageViewDimMember> getPageViewDims();

    /** 度量在列维中时度量成员所在的行；否则为 null */
    Integer getMetricRowIndex();

    /** 度量在行维中时度量成员所在的列；否则为 null */
    Integer getMetricColIndex();

    /** 表格上各维度的成员编码 */
    Map<String, Set<String>> getAlldimensionWithMembers();
}
