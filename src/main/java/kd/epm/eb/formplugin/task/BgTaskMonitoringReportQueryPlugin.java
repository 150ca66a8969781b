/*
 * Builds the task monitoring report's list data as an empty collection dataset whose row metadata
 * defines four columns: an entity string, long row and parent ids, and a group-node flag.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public class BgTaskMonitoringReportQueryPlugin extends AbstractReportListDataPlugin {
    private static String[] fields = new String[] {
            "entity","rowid","pid","isgroupnode"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // Types line up by position with fields, so adding a column means extending both arrays in
        // the same order.
        DataType[] types = new DataType[]{DataType.StringType,
                DataType.LongType, DataType.LongType, DataType.BooleanType
        };
        RowMeta rowMeta = new RowMeta(fields, types);
        // No rows are ever added, so the query returns column metadata with zero rows.
        List<Object[]> datas = new ArrayList<>(16);

        return new CollectionDataSet((Environment)(Object)Algo.create("querytraceolaplog"), datas, rowMeta);
    }
}
