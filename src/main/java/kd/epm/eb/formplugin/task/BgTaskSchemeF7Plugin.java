/*
 * Drives a list form with a period tree: tree node clicks and the btn_ok click go to
 * BgTaskSchemeF7Helper, and the helper rebuilds the left tree after every data bind.
 */
package kd.epm.eb.formplugin.task;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.task.helper.BgTaskSchemeF7Helper;

public class BgTaskSchemeF7Plugin extends AbstractListPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree listener is bound to the periodtree control only.
        addTreeNodeClickListener(this,"periodtree");
        addClickListeners("btn_ok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BgTaskSchemeF7Helper.refreshLeftTree(this);
    }



    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        BgTaskSchemeF7Helper.treeNodeClick(this,evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        BgTaskSchemeF7Helper.click(this, evt);
    }


    /**
     * Declared public and returning the inherited model unchanged.
     */
    @Override
    public IDataModel getModel() {
        return super.getModel();
    }
}
