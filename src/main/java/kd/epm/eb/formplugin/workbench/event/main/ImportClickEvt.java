/*
 * Handles the workbench batch-import button. beforeExecute can block the command. doExecute opens
 * the modal import-data form, preloaded with the current model, organisation, period, data type,
 * version, org view and business range. When model parameter BG018 is on, only leaf organisations
 * may import. The form's close callback goes back to the parent plugin under the key importData,
 * so the import result is handled there.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

public class ImportClickEvt extends AbstractReportClickEvt {

    public ImportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Looks up the selected organisation in the Entity dimension of the chosen org view. A
     * non-leaf member stops the command with a tip, while a member that is not found lets it
     * continue.
     */
    @Override
    public boolean beforeExecute(CommandParam param) {
        boolean noPageNumber = ParamQueryServiceHelper.getBoolean(param.getModelId(), ParamEnum.BG018);
        if (noPageNumber) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
                    param.getOrgViewId(), param.getOrgId());
            if (member != null && !member.isLeaf()) {
                this.getFormView().showTipNotification(
                        ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。",
                                "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the form and returns an empty map rather than null.
     */
    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        importData(param);
        return Collections.emptyMap();
    }

    /**
     * 导入数据
     *
     * @param param 参数
     */
    private void importData(CommandParam param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", param.getModelId());
        formShowParameter.setCustomParam("importSource", "workbenchMain");
        formShowParameter.setCustomParam("currentEntityId", param.getOrgId());
        formShowParameter.setCustomParam("currentPeriodId", param.getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", param.getDatatypeId());
        formShowParameter.setCustomParam("currentVersionId", param.getVersionId());
        formShowParameter.setCustomParam("currentEntityViewId", param.getOrgViewId());
        formShowParameter.setCustomParam("bizRange", param.getBizModelId());
        // The import type is passed as a Base64-serialized enum value, so the receiving form gets
        // it in serialized form rather than as the enum itself.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(ReportImportTypeEnum.IMPORT_BATCH));

        Set<Long> allOptionalEntityIds = new HashSet<>();
        TreeNode root = WorkbenchCacheHelper.getLeftRootCache(this.getFormView().getPageCache());
        addEntityIds(root, allOptionalEntityIds);
        // Entity ids from the cached left tree are sent as JSON, gzipped and Base64-encoded; when
        // the tree yields none, the parameter is left out entirely.
        if (!allOptionalEntityIds.isEmpty()) {
            formShowParameter.setCustomParam("entityTreeIds", GZIPUtils.zipAndBase64(SerializationUtils.toJsonString(allOptionalEntityIds)));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"));

        // The form config is read from the metadata cache under the same form id that was set
        // above.
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);

        // The parent plugin receives the close event under the action key importData.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getParentPlugin(), "importData"));
        this.getFormView().showForm(formShowParameter);
    }

    /**
     * Depth-first walk that adds every descendant id of root but not root itself; for root → A → B
     * the set gets A and B.
     */
    private void addEntityIds(TreeNode root, Set<Long> entityIds) {
        if (root == null || root.getChildren() == null || root.getChildren().isEmpty()) {
            return;
        }
        for (TreeNode tn : root.getChildren()) {
            entityIds.add(IDUtils.toLong(tn.getId()));
            addEntityIds(tn, entityIds);
        }
    }
}
