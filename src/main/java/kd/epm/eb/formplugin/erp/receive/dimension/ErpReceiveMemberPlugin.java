/*
 * Form plugin for mapping received ERP dimension members, which hands almost every form, tree,
 * grid and async event to ErpReceiveMemberHelper after calling the inherited handler. Its one
 * piece of state is limitCount, the batch size for loading tree nodes, computed lazily on first
 * use and then kept for the life of the plugin instance. The base class calls storeData and
 * validate, and the async task dispatcher calls asyncTask. Both route back through the helper,
 * which also supplies the receiving model and business model ids.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin;
import kd.epm.epbs.common.bean.IContext;

public class ErpReceiveMemberPlugin extends AbstractErpReceiveBaseFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, IViewPluginAsyncTask {


    /**
     * 每批次加载节点个数
     */
    public Integer limitCount = null;

    /**
     * 每批次加载节点个数，未配置或小于5时取1000
     * @return
     */
    public Integer getLimitCount(){
        // Computed only once; after the first call the cached value is returned without reading
        // the global parameter again.
        if(limitCount==null){
            try {
                //查询全局参数中配置的每次查询的维度个数
                limitCount = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "dimmanagerlimitsize", () -> 1000);
                // A configured value of 3 becomes 1000, while 200 is kept as 200.
                if(limitCount==null || limitCount<5){
                    limitCount = 1000;
                }
            }catch(Exception ignore) {
                limitCount = 1000;
            }
        }
        return limitCount;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Routes the grid's package-data events into this plugin's packageData, so each row the
        // grid packages also passes through the helper.
        ErpReceiveMemberHelper.getEntryGrid(this).addPackageDataListener(this::packageData);
        Map<String, Object> paramMap = new HashMap<>(1);
        // Pushes a one-entry property map into the metadata of the treeentryentity control, naming
        // disname as the value.
        paramMap.put("teci","disname");
        this.getView().updateControlMetadata("treeentryentity",paramMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ErpReceiveMemberHelper.registerListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ErpReceiveMemberHelper.afterDoOperation(this, afterDoOperationEventArgs);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ErpReceiveMemberHelper.click(this, evt);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        ErpReceiveMemberHelper.packageData(this, e);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ErpReceiveMemberHelper.afterBindData(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Runs the interface's default handling first, then the helper's node-click logic.
        TreeNodeClickListener.super.treeNodeClick(evt);
        ErpReceiveMemberHelper.treeNodeClick(this, evt);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // No default or super call is made; loading a node's children is left entirely to the
        // helper.
        ErpReceiveMemberHelper.queryTreeNodeChildren(this, treeNodeEvent);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        ErpReceiveMemberHelper.hyperLinkClick(this, hyperLinkClickEvent);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ErpReceiveMemberHelper.propertyChanged(this, e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ErpReceiveMemberHelper.closedCallBack(this, closedCallBackEvent);
    }

    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        // Only the previewtree action does any work; every other action id is silently ignored.
        switch (actionIdString) {
            case "previewtree":
                ErpReceiveMemberHelper.taskAsyncPreviewTree(this);
                break;
            default:
                break;
        }
    }

    @Override
    public Long getModelId() {
        return ErpReceiveMemberHelper.getReceiveModelId(this);
    }

    @Override
    public Long getBizModelId() {
        return ErpReceiveMemberHelper.getReceiveBizModelId(this);
    }

    @Override
    protected ReceiveSchemeContext storeData(IContext iContext) {
        // Hook used by the base class to collect and save the form's data before the scheme moves
        // on.
        return ErpReceiveMemberHelper.storeData(this, iContext);
    }

    @Override
    protected boolean validate(IContext iContext) {
        return ErpReceiveMemberHelper.validate(this, iContext);
    }
}
