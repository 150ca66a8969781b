/*
 * Drives the step wizard of the distribution-scheme form. Moving between steps validates and
 * stores the step being left, then loads the target step, keeping the current index in the page
 * cache under "currentStep". Saving stores the current step, asks each wizard for detail beans,
 * writes those whose strategy key matches a master strategy of the model, and then caches the
 * context as the saved baseline. Exit compares that baseline with the live context to decide
 * whether to ask before closing. Assign saves without the check and then starts distribution,
 * reporting timing metrics.
 */
package kd.epm.eb.formplugin.erp.helper;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.spi.EbErpMcSnapshotService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.eb.formplugin.erp.wizard.IWizard;
import kd.epm.eb.formplugin.erp.wizard.WizardFactory;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.erp.ErpDisSchemeFormExecuteUtil;

public class ErpSchemeMainHelper {

    /**
     * The wizard control is looked up by the key "wizardap".
     */
    public static Wizard getWizard(ErpSchemeMainPlugin erpSchemeMainPlugin){
        return (Wizard) erpSchemeMainPlugin.getControl("wizardap");
    }

	/**
	 * Runs the save as a job in a dialog that cannot be stopped or sent to the background.
	 * ViewPluginAsyncDefaultTask receives, as a Base64-serialized parameter, the page id, the
	 * plugin class name and the "barsave" key. Closing the dialog reports to the callback
	 * "DEFAULT_ASYNC_CLOSE_CALLBACK".
	 */
	public static void asyncSave(ErpSchemeMainPlugin erpSchemeMainPlugin) {
        RealTimeJobBuilder builder = new RealTimeJobBuilder();
        builder.setCanStop(false)
            .setShowClose(true)
            .setCanBackground(false)
            .setJobTitle(ResManager.loadKDString("分发方案保存","ErpSchemeMainHelper_4","epm-eb-formplugin",new Object[]{}))
            .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
            .addCustomParams("viewPluginTaskParam" , SerializationUtils.serializeToBase64(new ViewPluginTaskParam(erpSchemeMainPlugin.getView().getPageId() , erpSchemeMainPlugin.getClass().getName() , false, "barsave")))
            .showForm(erpSchemeMainPlugin, new CloseCallBack(erpSchemeMainPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }
	
	public static void save(ErpSchemeMainPlugin erpSchemeMainPlugin, boolean checkBoolean){
		DisSchemeContext schemeContext = erpSchemeMainPlugin.getSchemeContext();
		if( schemeContext == null ){
			return;
		}

        Long modelId = schemeContext.getSchemeBean().getModelId();
		McDisSchemeDetailService instance = McDisSchemeDetailService.getInstance();
        // When the model has no master strategy beans, nothing is saved, the baseline is not
        // refreshed and no message is shown, even with checkBoolean set.
        Map<String, McStrategyBean> beans = ErpMcStrategyHelper.getMasterBeans(modelId);
        if(beans == null || beans.isEmpty()){
            return;
        }
		IWizard[] wizards = WizardFactory.createAllWizards();
        int curStep = getCurrentStep(erpSchemeMainPlugin);
		// Only the wizard for the current step copies form data into the context first; the other
		// steps' data is expected to have been stored when the user left those steps.
		for(IWizard wizard : wizards){
			//获取当前步骤的界面数据
			if( curStep == wizard.getIndex() ){
				wizard.storeData(erpSchemeMainPlugin);
				// The context is read again because storeData may have replaced it on the plugin.
				schemeContext = erpSchemeMainPlugin.getSchemeContext();
			}
			
			//组装保存数据
			Map<String,List<McDisSchemeDetailSaveBean>> saveBeans = wizard.getSaveData(erpSchemeMainPlugin);
			if( saveBeans == null || saveBeans.isEmpty() ){
				continue;
			}
			for(Entry<String,List<McDisSchemeDetailSaveBean>> entry: saveBeans.entrySet() ){
                // Save entries whose strategy key has no master strategy bean are skipped.
                McStrategyBean bean = beans.get(entry.getKey());
                if (bean == null) {
                	continue;
                }
				instance.saveNewList(schemeContext.getSchemeBean().getId(),entry.getKey(), entry.getValue());
	        }
		}
		
		//缓存已保存的方案上下文
		erpSchemeMainPlugin.cacheOldSchemeContext(erpSchemeMainPlugin.getSchemeContext());
		// The baseline is refreshed only after every wizard has been written, so a later exit
		// compares against what was just saved.
		erpSchemeMainPlugin.getPageCache().saveChanges();
		
		// With checkBoolean set, a snapshot check runs. Success shows a notification; a failure
		// with data shows a message box with the data as details, otherwise a tip.
		if( checkBoolean ){
			EpbsOperationResult operationResult = getCheckInfoList(schemeContext);
			if(operationResult.isSuccess()){
				erpSchemeMainPlugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ErpSchemeMainHelper_1","epm-eb-formplugin",new Object[]{}));
			}else{
				String msg = operationResult.getMsg();
				if(operationResult.getData() != null){
					erpSchemeMainPlugin.getView().showMessage(msg, String.valueOf((Object) operationResult.getData()), MessageTypes.Default);
				}else{
					erpSchemeMainPlugin.getView().showTipNotification(msg);
				}
			}

		}
	}
	
	/**
	 * Builds a snapshot for the scheme id with the fourth argument set to true and returns its
	 * result as is.
	 */
	public static EpbsOperationResult getCheckInfoList(DisSchemeContext schemeContext){
        EbErpMcSnapshotService snapshotService = new EbErpMcSnapshotService();
        EpbsOperationResult operationResult = snapshotService.createSnapshot(null, null, schemeContext.getSchemeBean().getId(),true);
        return operationResult;
	}
	@SuppressWarnings("rawtypes")
	public static void assign(ErpSchemeMainPlugin erpSchemeMainPlugin){
        // The timer starts before the save, so the reported cost covers both the save and the
        // start of distribution.
        MetricsTimer metricsTimer = new MetricsTimer();
        //保存
		save(erpSchemeMainPlugin, false);
		//执行分发
		ErpDisSchemeFormExecuteUtil.execute(Lists.newArrayList(erpSchemeMainPlugin.getSchemeId()), erpSchemeMainPlugin.getView() ,  new CloseCallBack(erpSchemeMainPlugin, "barassign"));
		// 上报业务指标
        try{
        // Any exception while reporting metrics is swallowed, so distribution is not affected.
        Long modelId = erpSchemeMainPlugin.getSchemeContext().getSchemeBean().getModelId();
        EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(), BizMetricsTypeEnum.ERP_SCHEME_UPLOAD,
            new BizMetricsLabel(String.valueOf(modelId), null), metricsTimer.cost());
        }catch(Exception e){
          // 指标上报失败不影响分发
        }
	}
	
	public static void exit(ErpSchemeMainPlugin erpSchemeMainPlugin){
		
        // The current step's edits are stored first so that unsaved changes on the visible page
        // count in the comparison.
        IWizard currentWizard = WizardFactory.createWizard(getCurrentStep(erpSchemeMainPlugin));
        if (currentWizard != null) {
            currentWizard.storeData(erpSchemeMainPlugin);
        }

		boolean isChanged = false;
				
		DisSchemeContext oldSchemeContext = erpSchemeMainPlugin.getOldSchemeContext();
		DisSchemeContext schemeContext = erpSchemeMainPlugin.getSchemeContext();
		
		// If either context is null, nothing happens and the view stays open.
		if( oldSchemeContext != null && schemeContext != null ){

			// Template ids, then catalog ids, then the member map are compared, stopping at the
			// first difference.
			isChanged = !equals(oldSchemeContext.getSelectedTemplateIds(), schemeContext.getSelectedTemplateIds());
			if( !isChanged ){
				isChanged = !equals(oldSchemeContext.getSelectedTemplateCataLogIds(), schemeContext.getSelectedTemplateCataLogIds());
			}
			if( !isChanged ){
				isChanged = !equals(oldSchemeContext.getSelectedMemberIds(), schemeContext.getSelectedMemberIds());
			}
			
			if( isChanged ){
				erpSchemeMainPlugin.getView().showConfirm(ResManager.loadKDString("数据已修改且未保存，是否退出？","ErpSchemeMainHelper_2","epm-eb-formplugin",new Object[]{}), MessageBoxOptions.OKCancel,  new ConfirmCallBackListener("close", erpSchemeMainPlugin));
			}else{
				erpSchemeMainPlugin.getView().close();
			}
		}
	}

	/**
	 * A null collection counts as size 0, so null and an empty collection compare equal; non-empty
	 * ones go to CollectionUtils.equals.
	 */
	public static <T> boolean equals(Collection<T> oldList, Collection<T> newList) {

		int newsize = newList == null ? 0 : newList.size();
		int oldsize = oldList == null ? 0 : oldList.size();

		if (oldsize != newsize)
			return false;

		if (newsize == 0)
			return true;

		return CollectionUtils.equals(oldList, newList);
	}


	/**
	 * Walks the new map's entries and compares nested maps and collections with the same rules, so
	 * a null and an empty nested value match. For example, new {"A": []} against old {"A": null}
	 * gives sizes 1 and 1, then equals([], null) gives sizes 0 and 0, so the result is true.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean equals(Map<?,?> oldList, Map<?,?> newList) {

		int newsize = newList == null ? 0 : newList.size();
		int oldsize = oldList == null ? 0 : oldList.size();

		if (oldsize != newsize)
			return false;

		if (newsize == 0)
			return true;

		Object newValue,oldValue;
		for(Entry<?,?> entry : newList.entrySet()){
			newValue = entry.getValue();
			oldValue = oldList == null ? null : oldList.get(entry.getKey());
			// A nested value that is a Map or Collection while the old value is some other type
			// falls through to ObjectUtils.equals.
			if( newValue instanceof Map && ( oldValue == null || oldValue instanceof Map) ){
				if( !equals((Map)newValue, (Map)oldValue) ){
					return false;
				}
			}else if( newValue instanceof Collection && ( oldValue == null || oldValue instanceof Collection ) ){
				if( !equals((Collection)newValue, (Collection)oldValue) ){
					return false;
				}
			}else{
				if( !ObjectUtils.equals(newValue, oldValue) ){
					return false;
				}
			}
		}
		return true;
	}

	
	
	/**
	 * Steps back by one; the step being left must validate before the move happens.
	 */
	public static void previous(ErpSchemeMainPlugin erpSchemeMainPlugin){
		int currentStep = getCurrentStep(erpSchemeMainPlugin);
		setCurrentStep(erpSchemeMainPlugin, currentStep-1, currentStep);
	}
	
	/**
	 * Steps forward by one under the same validate-and-store rule as previous.
	 */
	public static void next(ErpSchemeMainPlugin erpSchemeMainPlugin){
		int currentStep = getCurrentStep(erpSchemeMainPlugin);
		setCurrentStep(erpSchemeMainPlugin, currentStep+1, currentStep);
	}
	
	/**
	 * A negative prevStep skips validating and storing, as initStep does with -1. If validation
	 * fails, nothing changes. The step index and buttons are updated only when loadData on the
	 * target returns true. Next is shown while a further step exists, assign only on the last
	 * step.
	 */
	private static void setCurrentStep(ErpSchemeMainPlugin erpSchemeMainPlugin, int step,int prevStep){
		if(prevStep >= 0){
			IWizard prev = WizardFactory.createWizard(prevStep);
			if(prev == null){
				return;
			}
			if( !prev.validate(erpSchemeMainPlugin) ){
				return;
			}
			prev.storeData( erpSchemeMainPlugin );
		}
		if( step >= 0){
			IWizard wizard = WizardFactory.createWizard(step);
			if(wizard == null){
				return;
			}
			if( wizard.loadData( erpSchemeMainPlugin ) ){
				// Stored as a string; getCurrentStep reads it back through IDUtils.toLong.
				erpSchemeMainPlugin.getPageCache().put("currentStep", String.valueOf(step));
				Map<String,Object> stepMap = new HashMap<>();
				stepMap.put("currentStep", step);
				getWizard(erpSchemeMainPlugin).setWizardCurrentStep(stepMap);
				erpSchemeMainPlugin.getView().setVisible(wizard.hasNext(), "barnext");
				erpSchemeMainPlugin.getView().setVisible(!wizard.hasNext(), "barassign");
				erpSchemeMainPlugin.getView().setVisible(wizard.hasPrevious(), "barprevious");
			}
		}
	}

	
	public static void initStep(ErpSchemeMainPlugin erpSchemeMainPlugin){
		// Loads step 0 with no previous step to validate or store.
		setCurrentStep(erpSchemeMainPlugin, 0, -1);
	}
	
	public static int getCurrentStep(ErpSchemeMainPlugin erpSchemeMainPlugin){
		return IDUtils.toLong(erpSchemeMainPlugin.getPageCache().get("currentStep")).intValue();
	}

	
	@SuppressWarnings("unchecked")
	public static void showBaseInfo(ErpSchemeMainPlugin erpSchemeMainPlugin){
	       // Opens the epbs_mc_disscheme bill for the form's "schemeId" custom parameter as a
	       // modal, with setHasRight(false).
	       Map<String, Object> openParameter = new HashMap<String, Object>(16);
	        openParameter.put("formId", "epbs_mc_disscheme");
	        openParameter.put("pkId", String.valueOf((Object) erpSchemeMainPlugin.getView().getFormShowParameter().getCustomParam("schemeId")));
	        BillShowParameter showParameter = (BillShowParameter) FormShowParameter.createFormShowParameter(openParameter);
	        showParameter.getOpenStyle().setShowType(ShowType.Modal);
	        showParameter.setHasRight(false);
	        erpSchemeMainPlugin.getView().showForm(showParameter);
	}
	
	
	/**
	 * Opens eb_erp_discheckform as a modal, passing the scheme's model id and scheme id.
	 */
	public static void showCheckReport(ErpSchemeMainPlugin erpSchemeMainPlugin){
		McSchemeBean schemeBean = erpSchemeMainPlugin.getSchemeContext().getSchemeBean();
		Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_erp_discheckform");
        openParameter.put("modelId", schemeBean.getModelId());
        openParameter.put("schemeId", schemeBean.getId());
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        erpSchemeMainPlugin.getView().showForm(showParameter);
	}
	
}
