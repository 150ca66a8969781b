/*
 * Runs a dialog that moves report schemes into a chosen group. When the form is created, it builds
 * the group tree for the modelId custom parameter. Clicking a tree node stores that node's id in
 * the page cache under currentNodeId. The searchap box looks up tree nodes by keyword. The OK
 * button hands the move to ReportSchemeGroupViewHelper, giving it only the view. Tree building and
 * search both need a non-null model id and are skipped without one.
 */
package kd.epm.eb.formplugin.reportscheme;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeGroupViewHelper;

/**
 * @Description : 批量移动报表方案到指定分组界面
 */
public class ReportSchemeMovePlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final String BTN_OK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getModelId();
        if(IDUtils.isNotNull(modelId)){
            ReportSchemeGroupViewHelper.initTreeView(this.getView(), modelId, Boolean.FALSE);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        // Only the searchap control is wired to search(); other search controls on the form do not
        // reach this plugin.
        this.addSearchListener((SearchEnterListener)this,new String[]{"searchap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if(BTN_OK.equals(control.getKey())){
            ReportSchemeGroupViewHelper.moveSchemeToGroup(this.getView());
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("nodeClick".equals(e.getEventName())) {
            // The event args must be a JSON object whose data member maps onto a Node.
            Node node = (Node) JSON.parseObject(e.getEventArgs()).getObject("data", Node.class);
            // Each click overwrites the cached id, so only the most recently clicked node is kept
            // for the move.
            this.getPageCache().put("currentNodeId", node.getId());
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String keyword = evt.getText();
        Long modelId = getModelId();
        if(IDUtils.isNotNull(modelId)){
            ReportSchemeGroupViewHelper.searchTreeNode(this.getView(), modelId, keyword);
        }
    }

    @Override
    public Long getModelId() {
        // The parameter is read fresh from the show parameter on every call, so every caller sees
        // the same value that was passed when the form was opened.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }
}
