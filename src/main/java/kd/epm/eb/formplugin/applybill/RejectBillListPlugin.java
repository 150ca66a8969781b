/*
 * Drives a list of reject bills from the budget apply bill form, scoped to a model chosen in the
 * list's header. The model is preset from the user's last choice when the list opens. Changing it
 * saves the choice and reloads the list. The setFilter hook limits rows to that model and, for
 * users who are not model managers, to bills they proposed or created. Clicking a bill number
 * replaces the default open with a custom one: it loads the bill, checks its reject type and opens
 * it for editing or viewing. It is shown in the parent view when one exists.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The F7 and hyperlink interfaces are declared here, but beforeF7Select does nothing.
 */
public class RejectBillListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Field key of the model selector; it also names the column that setFilter compares with the
	 * selected model id.
	 */
	private static final String MODEL_KEY = "model";
	private static final String BILLLIST_KEY = "billlistap";


	@Override
	public void afterCreateNewData(EventObject e) {
		// Reads the model id remembered for this user; if none resolves, an error is shown and the
		// selector is left empty.
		Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),MODEL_KEY,false);
		if (IDUtils.isNull(model)){
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择体系。","RejectUserEditPlugin_0","epm-eb-formplugin"));
			return;
		}
		this.getModel().setValue(MODEL_KEY,model);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("btn_refresh".equals(itemKey)){
			refreshBillList();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only a change of model matters here: it is saved as the user's choice when set, and the
		// list is reloaded in either case so setFilter runs with the new id.
		if(MODEL_KEY.equals(key)){
			DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL_KEY);
			if (model != null){
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),model.getLong("id"));
			}
			refreshBillList();
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e){
		BillShowParameter billShowParameter = e.getParameter();
		// New bills get the current model id, so a bill created from this list starts under the
		// selected model.
		if(billShowParameter instanceof BaseShowParameter){
			int statusVal = billShowParameter.getBillStatusValue();
			if(statusVal == BillOperationStatus.ADDNEW.getValue()){
				billShowParameter.setCustomParam("modelId",this.getModelId());
			}
		}
	}

	private void refreshBillList(){
		BillList billList = (BillList) this.getControl(BILLLIST_KEY);
		// Selection is cleared first so rows picked under the old filter are not kept after the
		// reload.
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName= args.getHyperLinkClickEvent().getFieldName();
		if(StringUtils.equals("billnumber",fieldName)) {
			// Cancelling stops the platform's default open, since the bill is opened below with
			// its own parameters.
			args.setCancel(true);
			IFormView parentView = this.getView().getParentView();
			Object objId = getFocusRowPkId();
			// The focused row's key is loaded as eb_bgapplybill to read its scheme, org, type,
			// status and proposer.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objId, "eb_bgapplybill");
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setFormId("eb_bgapplybill");
            baseShowParameter.setCustomParam("pkId",objId);
			baseShowParameter.setCustomParam("schemeId", dynamicObject.getLong("applyscheme.id"));
			baseShowParameter.setCustomParam("orgId", dynamicObject.getLong("org.id"));
			baseShowParameter.setCustomParam("modelId", getModelId());
			baseShowParameter.setCustomParam("bill_type", dynamicObject.getString("billtype"));
			baseShowParameter.setCustomParam("billnumber", dynamicObject.getString("billnumber"));
			String billtype = dynamicObject.getString("billtype");
			// The bill type picks the caption and the extra plugin. Only the apply reject, collect
			// reject and plain reject types are accepted; any other type throws and opens nothing.
			if (StringUtils.equals(billtype, ApplyBillType.APPLYREJECT.getNumber())) {
				baseShowParameter.setCaption(ApplyBillType.APPLYREJECT.getName());
				baseShowParameter.addCustPlugin(ApplyBillType.APPLYREJECT.getBillPlugin());
			} else if(StringUtils.equals(billtype, ApplyBillType.COLLECTREJECT.getNumber())){
				baseShowParameter.setCaption(ApplyBillType.COLLECTREJECT.getName());
				baseShowParameter.addCustPlugin(ApplyBillType.COLLECTREJECT.getBillPlugin());
			} else if(StringUtils.equals(billtype, ApplyBillType.REJECT.getNumber())){
				baseShowParameter.setCaption(ApplyBillType.REJECT.getName());
				baseShowParameter.addCustPlugin(ApplyBillType.REJECT.getBillPlugin());
			} else {
				throw new KDBizException(ResManager.loadResFormat("此驳回单类型为：%1 不是申报驳回单也不是汇总驳回单。","","epm-eb-formplugin", billtype));
			}
			baseShowParameter.setPkId(objId);
			String billStatus = dynamicObject.getString("billstatus");
			baseShowParameter.setStatus(OperationStatus.EDIT);
			Long proposer = dynamicObject.getLong("proposer.id");
			Long userId = getUserId();
			long modelId = this.getModelId();
			// Editing needs a status other than "C" and either authorship or model manager rights.
			// For example, a manager opening a bill with status "C" gets view mode.
			if (!"C".equals(billStatus) && (proposer.equals(userId) || MemberPermHelper.isModelManager(modelId))){
				baseShowParameter.setStatus(OperationStatus.EDIT);
            } else {
				baseShowParameter.setStatus(OperationStatus.VIEW);
			}
			// The page id is this list's page id followed by the bill id, so each bill opened from
			// this list gets its own id.
			baseShowParameter.setPageId(getView().getPageId() + objId.toString());
			// With no parent view, the form opens under this list; otherwise it opens under the
			// parent.
			if (parentView == null) {
				baseShowParameter.setParentPageId(this.getView().getPageId());
				baseShowParameter.setParentFormId(this.getView().getEntityId());
				//多单节点处理
				XKMerge.setMainNewTabPage(this.getView(),baseShowParameter, this.getBizAppId());
				this.getView().showForm(baseShowParameter);
			} else {
				baseShowParameter.setParentPageId(parentView.getPageId());
				baseShowParameter.setParentFormId(parentView.getEntityId());
				//多单节点处理
				XKMerge.setMainNewTabPage(parentView, baseShowParameter, this.getBizAppId());
				parentView.showForm(baseShowParameter);
				// Sends the parent view's pending action, so the form it was told to show reaches
				// the client with this response.
				getView().sendFormAction(parentView);
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e)
	{
		List<QFilter> qFilters = e.getQFilters();
		long modelId = this.getModelId();
		// With no model selected, getModelId returns 0, so rows are matched against model id 0.
		qFilters.add(new QFilter(MODEL_KEY, "=", modelId));
		Long userId = getUserId();
		if(!MemberPermHelper.isModelManager(modelId)) {
			// For non-managers, a row shows when either the proposer or the creator is the current
			// user.
			qFilters.add(new QFilter("proposer.id", "=", userId).or("creater.id", "=", userId));
		}
	}

	@Override
	public Long getModelId(){
		// Returns 0 instead of null when no model is selected, so callers can unbox the result
		// without a null check.
		DynamicObject modelObj =(DynamicObject)this.getModel().getValue(MODEL_KEY);
		if(modelObj != null){
			return modelObj.getLong("id");
		}else {
			return 0L;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}
}
