/*
 * Turns a target scheme record into decomposition work. getSrcOlap loads the record, finds the
 * cube of its data set and reads every cell that matches the member filter listed in the record's
 * entries. executeTargetSchemeToDecompose saves a decomposition scheme copied from the record,
 * then one decomposition task per account, each holding the JSON of its source cells. The cells
 * passed to the second method are expected in the shape the first returns.
 */
package kd.epm.eb.business.target.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;

/**
 * 目标下达：读目标下达记录（bgm_targetschemerecord）在源数据集中的目标数据，
 * 生成分解方案（eb_decompose_scheme）与按科目的分解任务（eb_decompose_task）
 */
public class TargetSchemeService {
    private static final TargetSchemeService INSTANCE = new TargetSchemeService();

    public static TargetSchemeService getInstance() {
        return INSTANCE;
    }

    /**
     * 记录的源数据：源数据集多维库中，落在记录分录所列成员（dimension 维度编码、member 成员编码）上的单元格
     */
    public List<IKDCell> getSrcOlap(long recordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "bgm_targetschemerecord");
        String cube = AlgoCalcUtils.getCubeNumber(record.getLong("dataset.id"));
        Map<String, List<String>> members = new LinkedHashMap<>(8);
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            // Entries are grouped by dimension in first-seen order; entries (Account, A1),
            // (Account, A2) and (Entity, E1) give Account to [A1, A2] and Entity to [E1].
            members.computeIfAbsent(entry.getString("dimension"), k -> new ArrayList<>(4)).add(entry.getString("member"));
        }
        Map<String, String[]> filters = new LinkedHashMap<>(members.size());
        members.forEach((dim, numbers) -> filters.put(dim, numbers.toArray(new String[0])));
        List<IKDCell> cells = new ArrayList<>(16);
        // try-with-resources closes the cube connection even when a select fails.
        try (OlapConnection connection = new OlapConnection(cube)) {
            for (OlapConnection.Cell cell : connection.select(filters)) {
                // Each cell keeps its member combination and the value of the default measure.
                cells.add(new BGCell(cell.getMembers(), cell.getMeasure(OlapCommService.DEFAULT_MEASURE)));
            }
        }
        return cells;
    }

    /**
     * 生成分解方案：每个科目一个分解任务，任务记下该科目的源单元格（srcdimensionjson），为首次分解
     */
    public void executeTargetSchemeToDecompose(long recordId, List<IKDCell> datas, long modelId, long bizModelId,
                                               long srcBizCtrlId, long tarBizCtrlId, String schemeStatus) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "bgm_targetschemerecord");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_decompose_scheme");
        scheme.set("number", record.getString("number"));
        scheme.set("name", record.getString("name"));
        scheme.set("model", modelId);
        scheme.set("bizmodel", bizModelId);
        scheme.set("srcbizctrl", srcBizCtrlId);
        scheme.set("tarbizctrl", tarBizCtrlId);
        scheme.set("targetrecord", recordId);
        scheme.set("status", schemeStatus);
        // The scheme is saved before the tasks are built, and the tasks read the scheme id only
        // after that save.
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        Map<String, List<Map<String, Object>>> cellsByAccount = new LinkedHashMap<>(16);
        for (IKDCell data : datas) {
            // Copies the member map, so adding the value key does not change the cell's own map.
            Map<String, Object> cell = new LinkedHashMap<>(data.getMemberMap());
            cell.put("value", data.getValue());
            // Cells are grouped by their account member in first-seen order; cells for A1, A2 and
            // A1 give two tasks, A1 with two cells and A2 with one.
            cellsByAccount.computeIfAbsent(data.getMemberMap().get(SysDimensionEnum.Account.getNumber()),
                    k -> new ArrayList<>(4)).add(cell);
        }
        List<DynamicObject> tasks = new ArrayList<>(cellsByAccount.size());
        cellsByAccount.forEach((account, cells) -> {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eb_decompose_task");
            task.set("scheme", scheme.getLong("id"));
            task.set("account", account);
            task.set("srcdimensionjson", JSON.toJSONString(cells));
            // Every task created here is flagged as a first decomposition.
            task.set("firstflag", true);
            tasks.add(task);
        });
        // All tasks go in one save call after the scheme.
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }
}
