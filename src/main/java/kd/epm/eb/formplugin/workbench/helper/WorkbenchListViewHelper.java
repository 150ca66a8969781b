/*
 * Reads and writes the "billlist_entity" entry grid of the workbench form, which lists report
 * fill-in tasks. fillBillListEntry clears the grid and rebuilds it from a list of ReportEntryDto.
 * While doing so it tallies rows per status into the caller's map. updateStateCount then writes
 * those tallies into the captions of the "tabap" tab pages, and initStateCount resets the captions
 * to zero counts. getSelectedEntry turns selected grid rows back into DTOs, and setStatusColor
 * colours the status column of newly loaded rows by status code.
 */
package kd.epm.eb.formplugin.workbench.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.workbench.ReportStateEnum;
import kd.epm.eb.common.workbench.WorkbenchConstant;

/**
 * @Description 工作台填报清单
 */
public class WorkbenchListViewHelper {

    /**
     * 获取选中的数据列表
     */
    public static List<ReportEntryDto> getSelectedEntry(IFormView formView) {
        // This is the same grid key that fillBillListEntry fills, so the selected rows are the
        // ones that method wrote.
        EntryGrid reportLs = (EntryGrid) formView.getControl("billlist_entity");

        int[] selectRows = reportLs.getSelectRows();
        // With no selection the caller gets an immutable empty list rather than null.
        if (selectRows == null || selectRows.length == 0) {
            return Collections.emptyList();
        }

        // Builds one DTO per selected index, in the order the grid reports the selection.
        List<ReportEntryDto> dataList = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            ReportEntryDto entryDto = getEntryInfo(formView, selectRow);
            dataList.add(entryDto);
        }

        return dataList;
    }

    /**
     * 获取单行的信息
     */
    private static ReportEntryDto getEntryInfo(IFormView formView, Integer row) {
        ReportEntryDto reportEntryDto = new ReportEntryDto();
        DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity("billlist_entity", row);

        // 基础字段
        DynamicObject process = entryRowEntity.getDynamicObject("process");
        // The row's process reference supplies its own id and, through dotted property paths, the
        // ids of its template, entity, version, data type and period.
        reportEntryDto.setReportProcessId(process.getLong("id"));
        reportEntryDto.setTemplateId(process.getLong("template.id"));
        reportEntryDto.setEntityId(process.getLong("entity.id"));
        reportEntryDto.setVersionId(process.getLong("version.id"));
        reportEntryDto.setDatatypeId(process.getLong("datatype.id"));
        reportEntryDto.setPeriodId(process.getLong("period.id"));

        // 报表信息
        reportEntryDto.setTemplateNumber(entryRowEntity.getString("reportnumber"));
        reportEntryDto.setTemplateName(entryRowEntity.getString("reportname"));

        // 流程信息
        reportEntryDto.setStatus(process.getString("status"));
        // Status comes from the referenced process, while the remaining fields come from the row's
        // own display columns.
        reportEntryDto.setSubmitDate(entryRowEntity.getString("submitdate"));
        reportEntryDto.setSubmitUser(entryRowEntity.getString("submituser"));
        reportEntryDto.setSubmitEntity(entryRowEntity.getString("submitentity"));
        reportEntryDto.setApproveDesc(entryRowEntity.getString("approvedesc"));
        reportEntryDto.setApproveBill(entryRowEntity.getString("approvebill"));
        reportEntryDto.setAuditType(entryRowEntity.getString("audittype"));
        reportEntryDto.setAuditor(entryRowEntity.getString("auditor"));
        reportEntryDto.setSplitBills(entryRowEntity.getString("splitbills"));
        reportEntryDto.setRejectOpinion(entryRowEntity.getString("rejectopinion"));
        reportEntryDto.setRejectHasModify(entryRowEntity.getString("rejecthasmodify"));
        reportEntryDto.setModifier(entryRowEntity.getString("modifier"));

        reportEntryDto.setModifyDate(entryRowEntity.getString("modifydate"));
        // Read as a boolean to match the isVersionConstrast value that fillBillListEntry stores in
        // the same column.
        reportEntryDto.setVersionConstrast(entryRowEntity.getBoolean("versionconstrast"));
        return reportEntryDto;
    }

    /**
     * 填充清单数据
     *
     * @param modelId 模型id
     */
    public static void fillBillListEntry(IDataModel dataModel, IFormView formView, List<ReportEntryDto> workbenchReportList, Map<String, Integer> statusCountMap, Long modelId) {
        // 清空entry实体的数据
        dataModel.deleteEntryData("billlist_entity");
        // A null or empty list leaves the grid empty and statusCountMap untouched, so not even the
        // ALL count is written.
        if (CollectionUtils.isEmpty(workbenchReportList)) {
            return;
        }

        // 组织、期间、版本、数据类型
        Long entityId = workbenchReportList.get(0).getEntityId();
        // This stays 0 when the org-view field is unset or not a DynamicObject, and the member
        // lookup then runs with view id 0.
        Long entityViewId = 0L;
        Object entityView = dataModel.getValue("rangeorgview");
        if (entityView instanceof DynamicObject) {
            entityViewId = ((DynamicObject) entityView).getLong("id");
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        // If no member is found in the model cache, the entity column shows an empty name.
        String entityName = entityMember == null ? "" : entityMember.getName();
        // Period, version and data type names come from the range fields on the form, not from
        // each report, and are blank when a field is unset.
        String periodName = "";
        Object period = dataModel.getValue("rangeperiod");
        if (period instanceof DynamicObject) {
            periodName = ((DynamicObject) period).getString("name");
        }
        String versionName = "";
        Object version = dataModel.getValue("rangeversion");
        if (version instanceof DynamicObject) {
            versionName = ((DynamicObject) version).getString("name");
        }
        String dataTypeName = "";
        Object dataType = dataModel.getValue("rangedatatype");
        if (dataType instanceof DynamicObject) {
            dataTypeName = ((DynamicObject) dataType).getString("name");
        }

        // 组装列表数据
        dataModel.beginInit();
        dataModel.getDataEntity(true);
        // All rows are created up front so that entryEntity.get(i) exists for every index in the
        // loop below.
        dataModel.batchCreateNewEntryRow("billlist_entity", workbenchReportList.size());
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("billlist_entity");
        for (int i = 0; i < workbenchReportList.size(); i++) {
            ReportEntryDto reportEntryDto = workbenchReportList.get(i);

            // 基础字段
            dataModel.setValue("process", reportEntryDto.getReportProcessId(), i);
            dataModel.setValue("approvebill", reportEntryDto.getApproveBillId(), i);

            // 填报清单明细
            DynamicObject object = entryEntity.get(i);
            object.set("reportnumber", reportEntryDto.getTemplateNumber());
            object.set("reportname", reportEntryDto.getTemplateName());
            object.set("entityname", entityName);
            String status = reportEntryDto.getStatus();
            // reportstatus keeps the raw status code, which setStatusColor reads to pick a colour.
            // The status column holds the display name.
            object.set("reportstatus", status);
            object.set("status", reportEntryDto.getStatusName());

            object.set("reportperiod",periodName);
            object.set("reportversion",versionName);
            object.set("reportdatatype",dataTypeName);

            object.set("submitdate", reportEntryDto.getSubmitDate());
            object.set("submituser", reportEntryDto.getSubmitUser());
            object.set("submitentity", reportEntryDto.getSubmitEntity());
            object.set("approvedesc", reportEntryDto.getApproveDesc());
            object.set("audittype", reportEntryDto.getAuditType());
            object.set("auditor", reportEntryDto.getAuditor());
            object.set("splitbills", reportEntryDto.getSplitBills());
            object.set("rejectopinion", reportEntryDto.getRejectOpinion());
            object.set("rejecthasmodify", reportEntryDto.getRejectHasModify());
            object.set("modifier", reportEntryDto.getModifier());

            object.set("modifydate", reportEntryDto.getModifyDate());
            object.set("versionconstrast", reportEntryDto.isVersionConstrast());

            if (statusCountMap != null) {
                // This adds to whatever the caller's map already holds. For example, statuses A,
                // A, B on an empty map give {A:2, B:1}.
                statusCountMap.put(status, statusCountMap.getOrDefault(status, 0) + 1);
            }
        }

        if (statusCountMap != null) {
            // 全部的数量
            statusCountMap.put(ReportQueryStatusEnum.ALL.getNumber(), workbenchReportList.size());
        }
        dataModel.endInit();
        // Refreshes the grid on the client once the model has been filled.
        formView.updateView("billlist_entity");
    }

    /**
     * 初始化页签的状态数量
     */
    public static void initStateCount(IFormView formView) {
        // Tab pages are matched to TAB_KEYS by position, so "tabap" needs at least as many pages
        // as there are keys.
        Tab tab = (Tab) formView.getControl("tabap");
        List<Control> items = tab.getItems();
        int index = 0;
        for (String tabKey : WorkbenchConstant.TAB_KEYS) {
            TabPage tabPage = (TabPage) items.get(index);
            // Each caption shows its status message with a count of 0.
            tabPage.setText(new LocaleString(ReportQueryStatusEnum.getMessage(tabKey, 0)));
            index++;
        }
    }

    /**
     * 更新tab页签名称的数量
     */
    public static void updateStateCount(IFormView formView, Map<String, Integer> statusCountMap) {
        // A null or empty map leaves the current captions unchanged.
        if (CollectionUtils.isEmpty(statusCountMap)) {
            return;
        }
        Tab tab = (Tab) formView.getControl("tabap");
        List<Control> items = tab.getItems();
        int index = 0;
        for (String tabKey : WorkbenchConstant.TAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(tabKey);
            // A key with no matching enum keeps its caption, but the index still advances so that
            // later keys stay aligned with their pages.
            if (enumByKey != null) {
                // A status missing from the map is shown as 0.
                Integer integer = statusCountMap.getOrDefault(enumByKey.getNumber(), 0);
                TabPage tabPage = (TabPage) items.get(index);
                tabPage.setText(new LocaleString(ReportQueryStatusEnum.getMessage(tabKey, integer)));
            }
            index++;
        }
    }

    /**
     * 设置状态列的颜色
     *
     * @param startIndex 开始的row索引
     */
    public static void setStatusColor(IFormView formView, String entryKey, List<RowDataEntity> rows, int startIndex) {
        // 设置颜色信息
        List<CellStyle> styleList = new ArrayList<>(16);
        // startIndex is the grid row of the first entry in rows, and each following entry takes
        // the next row. For example, startIndex 10 with three rows styles rows 10, 11 and 12.
        for (RowDataEntity rowDataEntity : rows) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            String status = dataEntity.getString("reportstatus");
            // The foreground colour is looked up from the raw status code stored in reportstatus.
            String color = ReportStateEnum.getColorByNumber(status);
            CellStyle style = new CellStyle();
            style.setFieldKey("reportstatus");
            style.setRow(startIndex);
            style.setForeColor(color);
            styleList.add(style);
            startIndex++;
        }

        EntryGrid entryGrid = (EntryGrid) formView.getControl(entryKey);
        // All styles are sent to the grid in a single call.
        entryGrid.setCellStyle(styleList);
    }

    public static List<ReportEntryDto> getReportEntryList(IPageCache pageCache){
        // Reads the list held in the page cache and does not touch the grid.
        return WorkbenchCacheHelper.getReportListCache(pageCache);
    }
}
