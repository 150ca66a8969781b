/*
 * Backs a business-rule list page: toolbar clicks, hyperlinks and control clicks start actions on
 * the rows selected in the "billlistap" list, and each answer comes back through confirmCallBack
 * or closedCallBack. Most row actions turn the selected primary keys into Long ids and pass them
 * through rule-batch, ERP control or quote checks before they open a form, start a background job
 * or change data. Deleting takes two steps: itemClick checks the rules and asks for confirmation,
 * and the callback id "deletebizrule_comfirm" then runs the delete under a lock. Cancel-release
 * and the confirmed delete both lock on the RuleManagePlugin3 class name plus the model id, and
 * that is the same key the force-unlock button releases. Each time the list data provider is
 * built, rules of the model with no defined config are first given one, and the provider is then
 * replaced by one scoped to the current model and business model.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.transfer.constants.TransCategoryEnum;
import kd.epm.eb.business.transfer.constants.TransImportStatusEnum;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransferExportService;
import kd.epm.eb.business.transfer.rule.RuleExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.api.ReturnAndCloseEnum;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojoTypeEnum;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListPageContextPojo;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListUtils;
import kd.epm.eb.formplugin.rulebatch.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * getModelId, getBizModelId, refreshAll, resetFilter, clearTreeCache, writeLog and the other
 * helpers called without a local declaration come from the supertypes. The handlers below depend
 * on them for ids, caches and refreshing.
 */
public class BizRuleGroupListPlugin2 extends BizRuleGroupList2 implements RuleGroupListPlugin2Constant {
	
	/**
	 * Logs cancel-release failures before they are rethrown, and logs rules whose magnification
	 * cannot be read in updateExpand.
	 */
	private static Log log = LogFactory.getLog(BizRuleGroupListPlugin2.class);

	/**
	 * Used as both the queried field name and the key that is checked for emptiness in
	 * updateOldRuleDefinedConfig. The SQL update there names its column directly, so changing this
	 * constant does not change what is written.
	 */
	private static final String DEFINED_CONFIG = "definedconfig";
	
	@Override
	public void initialize() {
		// formPlugin and dataModel are supertype fields. They are assigned before
		// super.initialize() runs, so they are already set while the base initialization executes.
		try {
			/*获取参数*/
			formPlugin = this;
			dataModel = this.getModel();
			
			/*基类处理*/
			super.initialize();
			
			// The filter container is optional on the form. When it is absent, no search listener
			// is attached and searches do not store filters in the page cache.
			FilterContainer fc = getControl("filtercontainerule");
			if(fc != null) {
				/*获取参数*/
				fc.getContext();
				// Binds the container to the rule entity, so its filter fields and the QFilters it
				// builds refer to eb_bizruleset properties.
				fc.setBillFormId("eb_bizruleset");
				// On each search, the scheme filters and the fast filters are merged into one
				// list. The list is stored in the page cache under "searchFilters" as Base64
				// before the list refreshes, and every search overwrites the previous value.
				fc.addSearchClickListener((SearchClickEvent event) -> {
					FilterParameter filterParameter = event.getFilterParameter();
					List<QFilter> qFilters = filterParameter.getQFilters();
					List<QFilter> fastQFilters = event.getFastQFilters();
					// addAll changes the list returned by getQFilters in place, so the
					// FilterParameter itself also carries the fast filters afterwards.
					qFilters.addAll(fastQFilters);
					getPageCache().put("searchFilters", SerializationUtils.serializeToBase64(qFilters));
					refreshBillList();
				});
			}
		} catch (Exception e) {
			// Every exception raised during initialization is passed to dealException instead of
			// propagating to the framework.
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#initialize", e);
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// The supertype's itemClick runs first, then the item key picks the action. Any exception,
		// whether from a branch or from super, ends in the single catch at the bottom.
		try {
			super.itemClick(evt);
			String key = evt.getItemKey();
			BillList billList = getControl("billlistap");
			getPageCache().get("KEY_MODEL_ID");
			switch (key) {
			// A new rule is opened with only the model and business-model ids. No rule ids are set
			// because nothing is selected for creation.
			case "bar_add":
				/*新建规则*/
				LambdaUtils.run(
						()->{
							OpenRulePojo openRulePojo = new OpenRulePojo();
							openRulePojo.setTypeString(OpenRulePojoTypeEnum.NEW.name());
							openRulePojo.setModelIdLong(getModelId());
							openRulePojo.setBusinessModelIdLong(getBizModelId());
							RuleUtils.openRule(getView(), openRulePojo);
						}
				);
				break;
			// Editing accepts several rows at once. The ids are mapped to rule numbers, because
			// the ERP control check works on numbers, and then all ids are passed to one EDIT
			// open.
			case "bar_edit":
				LambdaUtils.run(
						()->{
                            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();

                            /*检查是否影响执行方案*/
                            if(listSelectedRowCollection!=null && listSelectedRowCollection.size()!=0) {
                                List<Long> ruleIdLongList = listSelectedRowCollection.stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                                /*查询规则编码*/
                                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber").whereIn("fid",ruleIdLongList).toRowList();

                                // If none of the selected ids still exists as a stored rule, the
                                // action ends silently, without the tip below.
                                if(CollectionUtils.isEmpty(ebBizrulesetList)) {
                                	return;
                                }

                                List<String> ruleNumberStringList = ebBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.toList());
                                ErpRuleBusinessService.getInstance().checkModifyControlRule(getModelId(), ruleNumberStringList);

                                /*打开编辑主界面*/
                                OpenRulePojo openRulePojo = new OpenRulePojo();
                                openRulePojo.setRuleIdLongList(ruleIdLongList);
                                openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
                                RuleUtils.openRule(getView(),openRulePojo);
                                
                        		// This return keeps the "select at least one" tip for an empty or
                        		// null selection only.
                        		return;
                            }
                            getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。","BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
						}
                );
				break;
			// First step of deleting: all checks run here, and the deletion itself waits for the
			// confirmation answer in confirmCallBack.
			case "bar_delete":
				/*删除业务规则*/
				LambdaUtils.run(
						()->{
                            if(billList.getSelectedRows()==null || billList.getSelectedRows().size()==0) {
                            	getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleGroupListPlugin2_4", "epm-eb-formplugin"));
                            	return;
                            }
                            // Collected into a Set, so duplicate primary keys collapse to one id.
                            Set<Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());

                            /*检查规则批量方案的规则*/
                            List<EbBizruleset> ebBizrulesetList = RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
                            // The rule list used for the following checks is the one returned by
                            // the batch-rule check. An empty result stops the action without any
                            // message.
                            if(CollectionUtils.isEmpty(ebBizrulesetList)) {
                            	return;
                            }

                            /*检查是否影响执行方案*/
                            List<String> ruleNumberStringList = ebBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.toList());
                            ErpRuleBusinessService.getInstance().checkDeleteControlRule(getModelId(), ruleNumberStringList);

                            /*检查是否已经发布的规则*/
                            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream().filter(item->EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
                            // Published rules block the whole delete. For example, if two selected
                            // rules "R1" and "R2" have the ENABLE status, a single exception names
                            // "R1,R2" and no rule is deleted.
                            if(CollectionUtils.isNotEmpty(enableEbBizrulesetList)){
                                String cententString = enableEbBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.joining(","));
                                throw new KDBizException(ResManager.loadResFormat("发布状态的规则“%1”无法直接删除。","BizRuleGroupListPlugin2_45", "epm-eb-formplugin",cententString));
                            }

                            /*检查业务规则引用数据*/
                            CheckQuote checkQuote = QuoteBuilder.build(getModelId(), 0L, ruleIdLongSet, MemberTypeEnum.RULE);
                            // The quote check runs for all selected ids as RULE members with 0L as
                            // the second argument. If any of them is referenced, the details from
                            // check.getMsg() are shown and no confirmation is offered.
                            QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
                            if (check.isHasQuote()) {
                            	getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除。", "DimDeleteAction_1", "epm-eb-formplugin"), check.getMsg(), MessageTypes.Default);
                            	return;
                            }

                            /*显示询问界面*/                            
                            getView().showConfirm(ResManager.loadKDString("确认删除？", "BizRuleGroupListPlugin2_5", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
		                          new ConfirmCallBackListener("deletebizrule_comfirm",this));
						}
                );
                break;
			// Refreshing goes through resetFilter rather than refreshAll.
			case "bar_refresh":
				/*刷新界面数据*/
				resetFilter();
				break;
			// Both item keys run the same upgrade. The same holds for the other paired keys below.
			case "bar_updaterule":
			case "bar_updaterule1":
				/*升级规则依赖*/
				updateRuleRelation();
				
				break;
			case "bar_updateold":
			case "bar_updateold1":
				/*升级旧规则*/
				updateOldRule();
				
				break;
			case "bar_graphlog":
				/*依赖关系图日志*/
				showGraphLog();
				
				break;
			case "bar_executecase2":
			case "bar_executecase22":
				/*执行规则*/
				executeCase();
				
				break;
			case "bar_executecaseold":
				/*执行规则(BOS)*/
				executeCaseOld();
				
				break;
			case "bar_executeinstance":
			case "bar_executeinstance1":
				/*查看实例*/
				showInstanLog();
				
				break;
			// The relation graph needs exactly one row. Zero rows and two or more rows both fall
			// through to the tip.
			case "relation_graph":
			case "relation_graph1":
				LambdaUtils.run(
						()->{
                            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                            if(!CollectionUtils.isEmpty(listSelectedRowCollection) && listSelectedRowCollection.size()==1) {
                            	RelationGraphService.openRelationGraphByRuleIdLong(getView(), ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue()));
                            	return;
                            }
                            getView().showTipNotification(ResManager.loadKDString("请选择一条业务规则。","RelationGraphPlugin_1", "epm-eb-formplugin"));
						}
                );
				break;
			// Releases the lock that cancel-release and the confirmed delete take. The key must
			// stay the same string as in those calls, or this button will no longer free them.
			case "force_unlock":
			    /*强制解锁*/
			    LockUtils.forceUnlock(RuleManagePlugin3.class.getName()+getModelId());
				break;
			case "variable_set":
				showVariableSetFrom();
				break;
			case "check_ruleenlarge":
				RuleUtils.checkRuleEnlarge(getView(),getModelId());
				break;
			// Publishing opens the release form. Its result returns under
			// "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING" and is handled in
			// closedCallBack.
			case "btn_release":
				LambdaUtils.run(
						()->{
				           BillList ruleBillList =  getControl("billlistap");
                            if(ruleBillList.getSelectedRows()==null || ruleBillList.getSelectedRows().size()==0) {
                            	getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            	return;
                            }
                            List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());

                            /*检查规则批量方案的规则*/
                            List<EbBizruleset> ebBizrulesetList = RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);

                            /*检查是否影响执行方案*/
                            List<String> ruleNumberStringList = ebBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.toList());
                            // The control check runs before the release form opens, so a rule it
                            // rejects is never shown there.
                            ErpRuleBusinessService.getInstance().checkModifyControlRule(getModelId(), ruleNumberStringList);

                            /*发布规则*/
                            RuleReleaseUtils.openRuleReleasePlugin(getView(),ruleIdLongList,new CloseCallBack(this,"RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
						}
                );
                break;
			// Cancelling a release checks the stored rule numbers first, then runs cancelRelease
			// while holding the model-wide rule lock.
			case "btn_cancel_release":
				LambdaUtils.run(
						()->{
				           BillList ruleBillList =  getControl("billlistap");
                            if(ruleBillList.getSelectedRows()==null || ruleBillList.getSelectedRows().size()==0) {
                            	getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            	return;
                            }

                            List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber").whereIn("fid",ruleIdLongList).toRowList();
                            if(CollectionUtils.isEmpty(ebBizrulesetList)) {
                            	return;
                            }

                            /*检查是否可以修改方案中的规则*/
                            List<String> ruleNumberStringList = ebBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.toList());
                            ErpRuleBusinessService.getInstance().checkModifyControlRule(getModelId(), ruleNumberStringList);

                            // cancelRelease reads the selection again inside the lock instead of
                            // reusing ruleIdLongList.
                            LockUtils.lock(RuleManagePlugin3.class.getName()+getModelId(),()->cancelRelease(ruleBillList));
						}
                );
                break;
			// checkRuleBatchRule is called only for its check here; the list it returns is not
			// used. The COPY open then gets all selected ids.
			case "btn_copy_rule":
				LambdaUtils.run(
						()->{
							 BillList ruleBillList =  getControl("billlistap");
                            if(ruleBillList.getSelectedRows()==null || ruleBillList.getSelectedRows().size()==0) {
                            	getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            	return;
                            }
                            List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());

                            /*检查规则批量方案的规则*/
                            RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);

                            /*打开复制业务规则*/
                            OpenRulePojo openRulePojo = new OpenRulePojo();
                            openRulePojo.setTypeString(OpenRulePojoTypeEnum.COPY.name());
                            openRulePojo.setRuleIdLongList(ruleIdLongList);
                            openRulePojo.setModelIdLong(getModelId());
                            openRulePojo.setBusinessModelIdLong(getBizModelId());
                            RuleUtils.openRule(getView(),openRulePojo);
						}
                );
                break;
			// Clears the mutex entries of the selected rules for this model and reports success
			// without re-reading the list.
			case "remove_mutex":
				LambdaUtils.run(
						()->{
				           BillList ruleBillList =  getControl("billlistap");
                            if(ruleBillList.getSelectedRows()==null || ruleBillList.getSelectedRows().size()==0) {
                            	getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            	return;
                            }

                            List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                            
                            /*清除*/
                            RuleUtils.removeRuleMutexPojoList(getModelId(),ruleIdLongList);
                            
                            /*提示*/
                            getView().showSuccessNotification(ResManager.loadKDString("清除成功","RuleManagePlugin3_38", "epm-eb-formplugin"));
						}
                );
				break;
			// The callback key "rule_batch" has no case of its own in closedCallBack. Closing that
			// page therefore reaches the default branch, which clears the tree cache and refreshes
			// everything.
			case "rule_batch":
				LambdaUtils.run(
						()->{
                            /*打开批量规则执行方案界面*/
                            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = new RuleBatchListPageContextPojo();
                            ruleBatchListPageContextPojo.setModelIdLong(getModelId());
                            RuleBatchListUtils.open(getView(), ruleBatchListPageContextPojo, new CloseCallBack(this,"rule_batch"));
						}
                );
                break;
			// If updateExpand throws, control jumps to the catch and the success notice is
			// skipped. Errors on single rules are absorbed inside updateExpand and do not prevent
			// the notice.
			case "update_expand":
				updateExpand();
				resetFilter();
				getView().showSuccessNotification(ResManager.loadKDString("更新规则放大倍数成功。", "BizRuleGroupListPlugin2_62", "epm-eb-formplugin"));
				break;
			// The "no overlap" notice is reached only when checkRuleScope returns without an
			// exception.
			case "check_scope":
				checkRuleScope();
				getView().showSuccessNotification(ResManager.loadKDString("规则范围没有重叠。", "BizRuleGroupListPlugin2_63", "epm-eb-formplugin"));
				break;
			// Removes the shared-cache entry whose key is "rule_variable_key_" followed by the
			// model id. For model 100 that key is "rule_variable_key_100".
			case "remove_variable":
				Cache.get().remove("rule_variable_key_"+getModelId());
				getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "RuleManagePlugin3_63", "epm-eb-formplugin"));
				break;
			case "shrek_page_type":
			    openShrekPageType();
			    break;
			case "shrek_realnumcalc":
				openShrekRealNumCalc();
				break;
			case "algoexec_olaprule":
				algoExecOlapRule();
				break;
			case "btn_export":
				export();
				break;
			case "btn_import":
				importRule();
				break;
			case "btn_export_all":
				exportAll();
				break;
			case "btn_report":
				openImportReport();
				break;
			case "batch_edit":
				batchEditRule();
				break;
			default:
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#itemClick", e);
		}
	}
	
	/**
	 * Reuses the shared parameter-edit flow. Its close key "batch_edit" selects the "applicable
	 * range" success message in closedCallBack.
	 */
	private void batchEditRule() {
		openRuleParamEditPage("eb_batcheditrule", "batch_edit");
	}
	
	/**
	 * 业务规则打开导入界面
	 */
	private void importRule() {
		// The import page receives the model id, the business-model id and the RULE business type
		// as custom parameters.
		Long modelId = getModelId();
		Long bizModelId = getBizModelId();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_bizimportpage");
		showParameter.setCaption(ResManager.loadKDString("业务规则导入", "BizRuleGroupListPlugin2_68", "epm-eb-formplugin"));
		showParameter.setCustomParam("modelId", modelId);
		showParameter.setCustomParam("bizModelId", bizModelId);
		showParameter.setCustomParam("bizType", TableRelationEnum.RULE.name());
		/*按体系和业务类型区分导入界面的pageid*/
		String key = modelId + "_" + TableRelationEnum.RULE.name();
		// The page id is the current page id followed by "<modelId>_RULE", for example
		// "...100_RULE" for model 100. Opening the import again for the same model and type
		// therefore reuses one id.
		showParameter.setPageId(this.getView().getPageId() + key);
		// Sets the form to open as a new main tab under the current form's app id before it is
		// shown.
		XKMerge.setMainNewTabPage(this.getView(), showParameter,this.getView().getFormShowParameter().getAppId());
		this.getView().showForm(showParameter);
	}
	
	/**
	 * Opens the generic list over import records, filtered to this model and to rule imports and
	 * sorted newest first by import creation date.
	 */
	private void openImportReport() {
		Long modelId = getModelId();
		Long bizModelId = getBizModelId();
		String bizType = TableRelationEnum.RULE.name();
		String caption = getImportReportCaption(bizType);
		
		ListShowParameter listParam = new ListShowParameter();
		listParam.setFormId("bos_list");
		listParam.setBillFormId("eb_bizimport_record");
		listParam.setCaption(caption);
		QFilter filter = new QFilter("bizimport.model", "=", modelId);
		// Only finished imports, success or fail, whose record category is waiting-import or error
		// and whose import status is "1" or "2" are listed.
		filter = filter.and("bizimport.status", "in", Arrays.asList(new String[] {TransImportStatusEnum.SUCCESS.getType(), TransImportStatusEnum.FAIL.getType()}));
		filter = filter.and("category", "in", Arrays.asList(new String[] {TransCategoryEnum.WAIT_IMPORT.getType(), TransCategoryEnum.ERROR.getType()}));
		filter = filter.and("importstatus", "in", Arrays.asList("1", "2"));
		// The business-model condition is added only for a positive id. A null or zero id lists
		// records for every business model of the model.
		if(bizModelId != null && bizModelId > 0L) {
			filter = filter.and("bizimport.bizmodel", "=", bizModelId);
		}
		filter = filter.and("bizimport.biztype", "=", bizType);
		listParam.getListFilterParameter().getQFilters().add(filter);
		listParam.getListFilterParameter().setOrderBy("bizimport.createdate desc");
		OpenStyle openStyle = listParam.getOpenStyle();
	    openStyle.setShowType(ShowType.MainNewTabPage);
	    
	    // The report key, for example "100_RULE_report", differs from the import page key, so the
	    // report and the import page get different page ids.
	    String reportKey = modelId + "_" + bizType + "_report";
	    listParam.setPageId(this.getView().getPageId() + reportKey);
	    this.getView().showForm(listParam);
	}
	
	private String getImportReportCaption(String bizType) {
		String caption = "";
		// valueOf throws IllegalArgumentException for a name that is not a constant of the enum.
		// Only RULE gets its own caption; every other constant gets the generic one.
		TableRelationEnum bizTypeEnum = TableRelationEnum.valueOf(bizType);
		switch(bizTypeEnum) {
		case RULE:
			caption = ResManager.loadKDString("业务规则导入报告", "BizRuleGroupListPlugin2_69", "epm-eb-formplugin");
			break;
		default:
			caption = ResManager.loadKDString("导入报告", "BizRuleGroupListPlugin2_70", "epm-eb-formplugin");
			break;
		}
		return caption;
	}
	
	/**
	 * 导出选中的业务规则，批量规则方案中的规则不允许在此导出
	 */
	private void export() {
		// Export is refused for an empty selection and for any selection that contains a rule
		// assigned to a rule batch. Otherwise the export file is built, its download is pushed to
		// the client and a log entry is written with the exported numbers.
		BillList ruleBillList = this.getControl("billlistap");
		if(ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
			return;
		}
		List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream()
				.map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
	    QFBuilder builder = new QFBuilder(new QFilter("id", "in", ruleIdLongList));
	    DynamicObjectCollection selectList = QueryServiceHelper.query("eb_bizruleset", "id, number, rulebatch.id", builder.toArray());
	    // A rule counts as batched when rulebatch.id is neither null nor zero. One such rule among
	    // the selection blocks the whole export.
	    List<DynamicObject> batchList = selectList.stream().filter(item -> ObjUtils.notNullOrZero(new Long[]{item.getLong("rulebatch.id")}))
	    		.collect(Collectors.toList());
	    if (!batchList.isEmpty()) {
	    	getView().showTipNotification(ResManager.loadKDString("不能导出批量规则方案的业务规则，此类规则需到规则执行方案中导出。", "BizRuleGroupListPlugin2_71", "epm-eb-formplugin"));
	    	return;
	    }
	    // The ids come from the query result, not from the selection, so selected ids with no
	    // stored rule are left out of the export.
	    List<Long> ruleIds = selectList.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
	    Long modelId = getModelId();
	    Long bizModelId = getBizModelId();
	    Map<String, Object> bizParam = new HashMap<>(16);
	    bizParam.put("modelId", modelId);
	    bizParam.put("bizModelId", bizModelId);
	    bizParam.put("ruleIds", ruleIds);
	    // The export service returns the URL that the client is then told to download.
	    String downloadUrl = TransferExportService.getInstance().exportData(modelId, bizParam, new RuleExportHandler());
	    // Registers the generated file for a temp-file check under this list form's id and the
	    // BGMD app number.
	    ImportAndExportUtil.addTempFileCheck(downloadUrl, "eb_bizrulegrouplist2", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
	    ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", downloadUrl);
		String modelName = TemplateTransferHelper.getModelNameById(modelId);
		String bizModelName = this.getBizModelName(bizModelId);
		// The comma-joined numbers serve both as the log key and as the third value of the
		// description, for example "R1,R2".
		String numbers = selectList.stream().map(x -> x.getString("number")).collect(Collectors.joining(","));
		MultiLangEnumBridge exportOpName = new MultiLangEnumBridge("导出业务规则", "BizRuleGroupListPlugin2_73", "epm-eb-formplugin");
		MultiLangEnumBridge exportOpDesc = new MultiLangEnumBridge("导出业务规则成功，体系：%1$s，业务模型：%2$s，编码：%3$s。", "BizRuleGroupListPlugin2_74", "epm-eb-formplugin");
		this.writeLog(numbers, "export", exportOpName, exportOpDesc, new String[]{modelName, bizModelName, numbers});
	}
		
	/**
	 * Exports every rule of the model and business model that has no batch. Unlike export,
	 * bizParam carries no "ruleIds" entry.
	 */
	private void exportAll() {
	    Long modelId = getModelId();
	    Long bizModelId = getBizModelId();
	    // The condition rulebatch < 1 selects rules without a batch. If no such rule exists, only
	    // the tip is shown and no file is produced.
	    boolean exists = QueryServiceHelper.exists("eb_bizruleset", new QFilter("model", "=", modelId)
	    		.and("bizctrlrange", "=", bizModelId).and("rulebatch", "<", 1L).toArray());
	    if (!exists) {
	    	getView().showTipNotification(ResManager.loadKDString("当前列表无数据，请确认查询条件后重试。", "BizRuleGroupListPlugin2_76", "epm-eb-formplugin"));
	    	return;
	    }
	    Map<String, Object> bizParam = new HashMap<>(16);
	    bizParam.put("modelId", modelId);
	    bizParam.put("bizModelId", bizModelId);
	    String downloadUrl = TransferExportService.getInstance().exportData(modelId, bizParam, new RuleExportHandler());
	    ImportAndExportUtil.addTempFileCheck(downloadUrl, "eb_bizrulegrouplist2", ApplicationTypeEnum.BGMD.getAppnum(), 10000);
	    ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", downloadUrl);
		String modelName = TemplateTransferHelper.getModelNameById(modelId);
		String bizModelName = this.getBizModelName(bizModelId);
		MultiLangEnumBridge exportAllOpName = new MultiLangEnumBridge("导出业务规则", "BizRuleGroupListPlugin2_73", "epm-eb-formplugin");
		MultiLangEnumBridge exportAllOpDesc = new MultiLangEnumBridge("全量导出业务规则成功，体系：%1$s，业务模型：%2$s。", "BizRuleGroupListPlugin2_75", "epm-eb-formplugin");
		// No rule numbers are passed as the log key, because the export is not limited to a
		// selection.
		this.writeLog(null, "export", exportAllOpName, exportAllOpDesc, new String[]{modelName, bizModelName});
	}
	
	private String getBizModelName(Long bizModelId) {
		// An empty name is returned for a null or zero id, and also when no business model matches
		// the id, so the log text never contains null.
		if(bizModelId == null || bizModelId == 0) {
			return "";
		}
		DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "name", new QFilter("id", "=", bizModelId).toArray());
		return bizModel != null ? bizModel.getString("name") : "";
	}
	
	/**
	 * 算法计算多维期间偏移规则
	 */
	private void algoExecOlapRule() {
		openRuleParamEditPage("eb_algoexecolaprule", "algoexec_olaprule");
	}
	
	/**
	 * Shared by four actions. It checks that rows are selected and that their count is within the
	 * configured limit, then opens formId as a modal with the ids as custom parameters. The
	 * closeBackKey decides which success message closedCallBack shows afterwards.
	 */
	private void openRuleParamEditPage(String formId, String closeBackKey) {
		BillList ruleBillList = getControl("billlistap");
		if(ruleBillList.getSelectedRows()==null || ruleBillList.getSelectedRows().size()==0) {
			getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
			return;
		}
		
		// 是否超出上限
		int maxSize = BgParamUtils.loadIntParam("RULE_BATCH_EDIT_MAX_SIZE", 2000, 1, 50000);
		if(ruleBillList.getSelectedRows().size() > maxSize) {
			getView().showTipNotification(ResManager.loadResFormat(
					"批量编辑最多选择%1条规则，当前已选择%2条，请减少选择数量。", "BizRuleGroupListPlugin2_72", "epm-eb-formplugin", maxSize, ruleBillList.getSelectedRows().size()));
			return;
		}
		
		ListSelectedRowCollection listSelectedRowCollection = ruleBillList.getSelectedRows();
		List<Long> ruleIdLongList = listSelectedRowCollection.stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
		
		FormShowParameter showP = new FormShowParameter();
		showP.setFormId(formId);
		showP.getOpenStyle().setShowType(ShowType.Modal);
		// The rule ids are passed as one JSON string, while the model ids are passed as plain
		// values.
		showP.setCustomParam("ruleIds", SerializationUtils.toJsonString(ruleIdLongList));
		showP.setCustomParam("modelId", getModelId());
		showP.setCustomParam("bizModelId", getBizModelId());
		showP.setCloseCallBack(new CloseCallBack(this,closeBackKey));
		getView().showForm(showP);
		return;
	}
	
	/**
	 * 显示多维实数全量计算设置界面
	 */
	private void openShrekRealNumCalc() {
		openRuleParamEditPage("eb_shrekrealnumcalc", "shrek_realnumcalc");
	}

	/**
	 * 显示分页设置界面
	 */
	private void openShrekPageType() {
    	openRuleParamEditPage("eb_shrekpagetype", "shrek_page_type");
	}
	
	/**
	 * 取消发布
	 */
	private void cancelRelease(BillList ruleBillList){
        /*获取选中的业务规则*/
		List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());

        /*检查规则批量方案的规则*/
        RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);

        /*解析规则编码*/
        QFilter qFilter = new QFilter("id","in",ruleIdLongList);
        // The rule numbers for the log are read before the release is cancelled, so they describe
        // the rules as they were beforehand.
        qFilter.and("status","=","1");
        String ruleNumStr = RuleUtils.getRuleNumStr(qFilter);

        /*取消发布*/
        try(TXHandle tx = TX.required()) {
			// A failure marks the transaction for rollback, is logged, and is rethrown as a
			// KDBizException with the same message. try-with-resources then closes the handle, so
			// nothing from RuleUtils.cancelRelease is kept.
			try {
	        	RuleUtils.cancelRelease(ruleIdLongList);
	        }catch (Exception e) {
	            tx.markRollback();
	            log.error(e);
	            throw new KDBizException(e.getMessage());
	        }
        }

        /*记录日志*/
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge(
                "规则：%s取消发布成功", "RuleReleasePlugin_16", "epm-eb-formplugin");
        // The log entry, the tip and the refresh are reached only when cancelling did not throw.
        this.writeLog(
                ruleNumStr,
                "cancelPublish",
                new MultiLangEnumBridge("取消发布", "RuleReleasePlugin_15", "epm-eb-formplugin"),
                opDescription, new String[]{ruleNumStr}
        );

        /*提示*/
        getView().showTipNotification(ResManager.loadKDString("取消发布成功","RuleManagePlugin3_23", "epm-eb-formplugin"));

        /*刷新*/
        refreshAll();
    }

	/**
	 * 升级旧规则
	 */
	private void updateOldRule() {
        /*拼接参数*/
        Map<String,Object> paramMap = new HashMap<>(16);
        // The model id is the only parameter handed to the background job.
        paramMap.put("modelId",getModelId());

        /*异步任务*/
        String taskClassName = "kd.epm.eb.formplugin.bizRuleGroup2.UpdateOldRuleTask";
        String caption = ResManager.loadKDString("升级旧规则","BizRuleGroupListPlugin2_53", "epm-eb-formplugin");
        // The callback key "bar_updateold" takes the job result into closedCallBack, where
        // closeCallBack2Task reads it.
        CloseCallBack closeCallBack = new CloseCallBack(this,"bar_updateold");
        JobFormInfo jobFormInfo = RuleUtils.getJobFormInfo(paramMap, taskClassName, caption, closeCallBack);
        JobForm.dispatch(jobFormInfo,getView());
    }

	/*升级规则依赖*/
	private void updateRuleRelation() {
        /*拼接参数*/
        Map<String,Object> paramMap = new HashMap<>(16);
        paramMap.put("modelId",getModelId());

        /*异步任务*/
        String taskClassName = "kd.epm.eb.formplugin.bizRuleGroup2.UpdateRuleRelationTask";
        String caption = ResManager.loadKDString("升级规则依赖","BizRuleGroupListPlugin2_47", "epm-eb-formplugin");
        // The callback key "bar_updaterule" routes the job result to closeCallBack2Task. The
        // success log there is written only when the task status is "true".
        CloseCallBack closeCallBack = new CloseCallBack(this,"bar_updaterule");
        JobFormInfo jobFormInfo = RuleUtils.getJobFormInfo(paramMap, taskClassName, caption, closeCallBack);
        JobForm.dispatch(jobFormInfo,getView());
    }

	/**
	 * Recomputes the stored "expand" value of every rule of the current business model from the
	 * rule's magnification and saves them all in one call. Nothing is loaded or saved when
	 * listRule returns no rules.
	 */
	private void updateExpand() {
		List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(getBizModelId(), null, null);
		if(CollectionUtils.isNotEmpty(ruleDtoList)) {
			DynamicObject[] rules = BusinessDataServiceHelper.load("eb_bizruleset", "id,expand"
				, new QFilter[] {new QFilter("bizctrlrange", "=", getBizModelId())});
			Map<Long, Long> ruleExpandMap = new HashMap<>(16);
			RuleEnlargePojo ruleEnlargePojo;
			for (RuleDto ruleDto : ruleDtoList) {
				try {
					ruleEnlargePojo = RuleUtils.getRuleEnlargePojo(ruleDto);
					if(ruleEnlargePojo != null) {
						// The BigInteger magnification is converted with IDUtils.toLong. A rule
						// with no enlarge information is stored as 0.
						ruleExpandMap.put(ruleDto.getId(), IDUtils.toLong(ruleEnlargePojo.getMagnificationTimesBigInteger()));
					} else {
						ruleExpandMap.put(ruleDto.getId(), 0L);
					}
				} catch (Exception e) {
					log.error("updateExpandError:" + ruleDto.getNumber(), e);
					ruleExpandMap.put(ruleDto.getId(), 0L);
				}
			}
			for (DynamicObject rule : rules) {
				// A stored rule with no matching DTO also gets 0. For example, DTO ids {1: 5} and
				// stored rules 1 and 2 give expand 5 and 0.
				rule.set("expand", ruleExpandMap.getOrDefault(rule.getLong("id"), 0L));
			}
			SaveServiceHelper.save(rules);
		}
	}

	/**
	 * 检查规则范围存不存在重叠
	 */
	private void checkRuleScope() {
		Long bussModelId = getBizModelId();
		// Lists the rules of the current business model, with true as the second argument, and
		// passes them to the overlap check, which has no second rule list.
		List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bussModelId, true, null);
		RuleUtils.checkScopeOfApplicationOverlap(ruleDtoList,null);
	}

	/**
	 * 处理弹出确定框回调
	 *
	 * @param mbce 消息框关闭事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		try {
			// The supertype handles the dialog first, then the callback id picks the local
			// handling.
			super.confirmCallBack(mbce);
			/*获取回调id*/
			String callBackId = mbce.getCallBackId();
			switch (callBackId) {
				case "deletebizrule_comfirm":
					/*处理确定删除业务规则*/
					if (mbce.getResult().equals(MessageBoxResult.Yes)) {
						// The second step of deleting runs under the same model lock as
						// cancel-release. It reads the selection again at the moment the user
						// answers.
						LockUtils.lock(RuleManagePlugin3.class.getName()+getModelId(),()->{
							BillList billList = getControl("billlistap");
                            Set<Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item->ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());
                            if(CollectionUtils.isEmpty(ruleIdLongSet)) {
                            	getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin"));
                            	return;
                            }
                            /*检查规则批量方案的规则*/
                            RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);

                            // Published status is checked again here, because time passes between
                            // the prompt and the answer. Any rule that is ENABLE now aborts the
                            // delete with its number.
                            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber").whereEqual("fstatus",EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).whereIn("fid",ruleIdLongSet).toRowList();
                            if(CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                                String cententString = ebBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.joining(","));
                                throw new KDBizException(ResManager.loadResFormat("发布状态的规则“%1”无法直接删除。","BizRuleGroupListPlugin2_45", "epm-eb-formplugin",cententString));
                            }

                            /*获取规则编码用于日志*/
                            QFilter qFilter = new QFilter("id","in",ruleIdLongSet);
                            // Rule numbers are read before deleting, because the rows are gone
                            // afterwards.
                            String ruleNumStr = RuleUtils.getRuleNumStr(qFilter);

                            /*删除业务规则*/
                            RuleUtils.deleteRule(getModelId(),ruleIdLongSet);

                            /*记录删除日志*/
                            MultiLangEnumBridge opDescription = new MultiLangEnumBridge(
                                    "规则：%s删除成功", "BizRuleGroupListPlugin2_32", "epm-eb-formplugin");
                            this.writeLog(
                                    ruleNumStr,
                                    "delete",
                                    new MultiLangEnumBridge("删除", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin"),
                                    opDescription, new String[]{ruleNumStr}
                            );

                            /*刷新界面数据*/
                            refreshAll();
                            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleManagePlugin2_101", "epm-eb-formplugin"));
						});
					}
					break;
				// Any dialog opened with the id "refresh_comfirm" reloads the page on close,
				// whatever the answer.
				case "refresh_comfirm":
					/*处理刷新数据回调*/
					refreshAll();

					break;
                default:
                    break;

			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#confirmCallBack", e);
		}
	}

	/**
	 * 超链接
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		try {
		    super.hyperLinkClick(hyperLinkClickEvent);
			// Links on the rule number columns open the rules; links on the rule-batch number
			// column open the batch plan.
			String fieldName = hyperLinkClickEvent.getFieldName();
			switch (fieldName) {
				case "rule_number":
	            case "number":
	                /*编码超链的获取*/
					LambdaUtils.run(
	            		()->{
	            			// All selected rows are opened in one call, not only the row that was
	            			// clicked. No open type is set on the pojo here.
	            			BillList list = (BillList) hyperLinkClickEvent.getSource();
	            			ListSelectedRowCollection selectedRows = list.getSelectedRows();
	            			if(CollectionUtils.isEmpty(selectedRows)) {
	            				return;
	            			}
	            			List<Long> ruleIdLongList = new ArrayList<>(selectedRows.size());
	            			for(ListSelectedRow selectedRow : selectedRows) {
	            			    ruleIdLongList.add(ObjUtils.getLong(selectedRow.getPrimaryKeyValue()));
	            			}
	            			
	            			/*打开业务规则*/
	            			OpenRulePojo openRulePojo = new OpenRulePojo();
	            			openRulePojo.setModelIdLong(getModelId());
	            			openRulePojo.setRuleIdLongList(ruleIdLongList);
	            			RuleUtils.openRule(getView(),openRulePojo);
	            		}
	                );
					break;
				case "rulebatch_number":
					/*规则执行方案超链*/
	            LambdaUtils.run(
	                    ()->{
	                        /*获取业务规则ID*/
	                        Long primaryKeyLong = ObjUtils.getLong(((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId());
	                        // Loads the batch and model of the focused row. If the rule no longer
	                        // exists, the page is refreshed instead of opening a plan.
	                        EbBizruleset ebBizruleset = (EbBizruleset) OrmBuilder.clazz(EbBizruleset.class).field("frulebatch","fmodel").whereEqual("fid",primaryKeyLong).getTarget();
	                        if (ebBizruleset==null){
	                            refreshAll();
	                            return;
	                        }

	                        /*打开规则执行方案界面*/
	                        OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
	                        openRuleBatchPojo.setModelIdLong(ebBizruleset.getModelLong());
	                        openRuleBatchPojo.setRuleBatchIdLong(ebBizruleset.getRulebatchLong());
	                        openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name());
	                        RuleBatchUtils.open(getView(),openRuleBatchPojo);
	                    }
	            );
					break;
				default:
				}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#hyperLinkClick", e);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		try {
			super.closedCallBack(evt);
			String actionId = evt.getActionId();
			// The action id of the closed child form chooses the follow-up. Unknown ids fall
			// through to a full reload.
			switch (actionId) {
				case "eb_bizruleset":
					refreshAll();
					break;
				case "bizmodelclick":
					// The first returned row's primary key becomes the new business model. It is
					// written to the model field, saved as the user's choice and stored in the
					// page cache before the labels are updated.
					if(evt.getReturnData() instanceof ListSelectedRowCollection) {
						ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
						if(returnData.size() > 0) {
							String bizModelId = returnData.get(0).getPrimaryKeyValue().toString();
							this.getModel().setValue("bizmodel", bizModelId);
							UserSelectUtils.saveUserSelectBusinessModelId(getView(), getModelId(), Long.parseLong(bizModelId));
							this.setBizModelCache(bizModelId);
							updateBizModelLabels();
							// The tree cache is cleared and the page context replaced before
							// refreshAll. This way the new business model starts from a fresh tree
							// and context.
							clearTreeCache();
							// The page context is replaced with a new BizRuleGroupListContext
							// before refreshAll, so nothing kept for the previous business model
							// carries over.
							CacheUtils.put(this.getPageCache(),new BizRuleGroupListContext());
							this.refreshAll();
						}
					}
					break;
				case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING":
					LambdaUtils.run(()->{
						/*处理规则发布插件回调*/
						String jsonString = ObjUtils.getString(evt.getReturnData());
						// A blank result means the release form closed without an outcome, so
						// nothing happens.
						if(StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = (ReturnDataToParentPojo) JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if(returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							return;
						}
						switch (returnDataToParentPojo.getTypeString()){
							case "btn_release":
								LambdaUtils.run(
										()->{
											clearTreeCache();
											refreshAll();
										}
								);
								break;
							// Release-and-execute reloads first and then opens the execute-case
							// page with the pojo parsed from the returned parameter string.
							case "btn_release_and_execute":
								LambdaUtils.run(
										()->{
											/*重新加载*/
											clearTreeCache();
											refreshAll();
											
											/*执行方案*/											
											ExecuteRuleCasePojo executeRuleCasePojo = (ExecuteRuleCasePojo) JsonUtils.readValue(returnDataToParentPojo.getParamString(),ExecuteRuleCasePojo.class);
											ExecuteRuleCaseUtils.open(getView(),executeRuleCasePojo,null);
										}
								);
								break;
							default:
							}
					});
					break;
				// Only a returned type of "btnok" counts as a completed batch modify. Any other
				// type, or a blank or unreadable result, leaves the page as it is.
				case "btn_batch_modify":
					LambdaUtils.run(()->{
						/*处理自定义关闭界面的两个按键*/
						String jsonString = ObjUtils.getString(evt.getReturnData());
						if(StringUtils.isBlank(jsonString)) {
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = (ReturnDataToParentPojo) JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if(returnDataToParentPojo != null && !StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
							if("btnok".equals(returnDataToParentPojo.getTypeString())) {
								LambdaUtils.run(
									() -> {
										getView().showSuccessNotification(ResManager.loadKDString("批量修改成功",
												"RuleBatchModifyPlugin_8", "epm-eb-formplugin"));
										clearTreeCache();
										refreshAll();
									}
								);
							}
						}
					});
					break;
				// closeCallBack2Task returns false only when the task reports success, so the
				// success log is written only for that outcome.
				case "bar_updaterule":
					/*规则依赖升级*/
					if(closeCallBack2Task(evt, "bar_updaterule")) {
						
					} else {
						/*日志记录*/
						this.writeLog("update", 
								new MultiLangEnumBridge("升级规则依赖","BizRuleGroupListPlugin2_47", "epm-eb-formplugin"),
								new MultiLangEnumBridge("规则依赖升级成功。","BizRuleGroupListPlugin2_48", "epm-eb-formplugin"));
					}
					break;
				case "bar_updateold":
					/*升级旧规则*/
					if(closeCallBack2Task(evt, "bar_updateold")) {
						
					} else {
						/*日志记录*/
						this.writeLog("update", 
								new MultiLangEnumBridge("升级旧规则","BizRuleGroupListPlugin2_53", "epm-eb-formplugin"),
								new MultiLangEnumBridge("升级旧规则成功","BizRuleGroupListPlugin2_55", "epm-eb-formplugin"));
					}
					break;
				// The four parameter-edit pages share closeCallRuleParamEdit and differ only in
				// the success message shown.
				case "shrek_page_type":
					closeCallRuleParamEdit(evt, ResManager.loadKDString("分页设置成功。", "BizRuleGroupListPlugin2_64", "epm-eb-formplugin"));
					break;
				case "shrek_realnumcalc":
					closeCallRuleParamEdit(evt, ResManager.loadKDString("多维实数全量计算设置成功。", "BizRuleGroupListPlugin2_65", "epm-eb-formplugin"));
					break;
				case "algoexec_olaprule":
					closeCallRuleParamEdit(evt, ResManager.loadKDString("algo计算多维期间偏移规则设置成功。", "BizRuleGroupListPlugin2_66", "epm-eb-formplugin"));
					break;
				case "batch_edit":
					closeCallRuleParamEdit(evt, ResManager.loadKDString("批量设置适用范围完成。", "BizRuleGroupListPlugin2_67", "epm-eb-formplugin"));
					break;
				// For example, closing the page opened with "rule_batch" lands here and triggers a
				// tree-cache clear and a full refresh.
				default:
					/*刷新当前数据*/
					clearTreeCache();
					refreshAll();
				}

		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#closedCallBack", e);
		}
	}


    /**
     * Shows the message and resets the filter only when the child returned the SUCCESS number. A
     * null result is ignored, and a return value that is not a String fails the cast.
     */
    private void closeCallRuleParamEdit(ClosedCallBackEvent evt, String showMessage) {
		if(evt.getReturnData() == null) {
			return;
		}
		String returnData = (String) evt.getReturnData();
		if(returnData.equals(ReturnAndCloseEnum.SUCCESS.getNumber())) {
			getView().showSuccessNotification(showMessage);
			this.resetFilter();
		}
	}

	/**
	 * Reads the job status from the close data: the "taskinfo" JSON holds a "data" JSON, which
	 * holds "status". The method returns false only for status "true", after a notice and a
	 * refresh; every other case returns true.
	 */
	private boolean closeCallBack2Task(ClosedCallBackEvent evt, String actionId) {
	    if(evt.getReturnData() == null) {
            return true;
        }
        Map<String,Object> returnData =(Map<String,Object>) evt.getReturnData();
        Map<String,Object> taskInfo = SerializationUtils.fromJsonString((String)returnData.get("taskinfo"),HashMap.class);
        Map<String,Object> data = SerializationUtils.fromJsonString((String)taskInfo.get("data"),HashMap.class);
        String status = (String)data.get("status");
		// Only for the old-rule upgrade: a "failed" status is raised with the task's message when
		// checkExistErrorBoolean returns false for the model.
		if(actionId.equals("bar_updateold") && !RuleUtils.checkExistErrorBoolean(getModelId(),getView()) && "failed".equals(status)) {
        	String msg = (String)data.get("msg");
        	throw new KDBizException(msg);
        }
        /*后台任务成功*/
        if("true".equals(status)) {
            getView().showSuccessNotification(ResManager.loadKDString("升级成功。","BizRuleGroupListPlugin2_12", "epm-eb-formplugin"));

            /*重新加载*/
            refreshAll();
            return false;
        }
		return true;
	}
	/**
	 * 控件点击事件
	 *
	 * @param evt 事件对象
	 */
	@Override
	public void click(EventObject evt) {
		try {
			Control c = (Control) evt.getSource();
			// Control keys are lowercased before matching, so the case labels must stay in
			// lowercase.
			switch (c.getKey().toLowerCase()) {
			case "bizmodelselect":
				showBizModelForm();
				break;
			case "searchbeforedepend":
	        	// Moves to the previous or next search hit in the "depend" rule catalog tree.
	        	TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog","depend"),TreeSearchUtil.SearchBtnStatus.LEFT));
	            break;
	        case "searchnextdepend":
	        	TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog","depend"),TreeSearchUtil.SearchBtnStatus.RIGHT));
	            break;
	        case "searchbeforedata":
	        	// The "data" catalog tree search also names the tree control "treelistdata1" and
	        	// the "data" suffix, which the "depend" search does not.
	        	TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog","data"),"treelistdata1","data",TreeSearchUtil.SearchBtnStatus.LEFT);
	        	TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam);
	            break;
	        case "searchnextdata":
	        	TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog","data"),"treelistdata1","data",TreeSearchUtil.SearchBtnStatus.RIGHT);
	        	TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam1);
	            break;
			default:
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#click", e);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		try {
			// The config update runs before the provider is set, so rules written by the SQL
			// update are read with their new config.
			updateOldRuleDefinedConfig();
			updateBillListData(args);
	    } catch (Exception e) {
	      CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#beforeCreateListDataProvider", e);
	    }
	}

	private void updateBillListData(BeforeCreateListDataProviderArgs args) {
		// The provider is built with the model and business-model ids as they are at this moment.
		// A later change of business model needs a new provider, which the refresh after a change
		// creates.
		args.setListDataProvider(new BizRuleGroupListDataProvider(getModelId(), getBizModelId()));
	}
	/**
	 * 为旧规则补充定制配置
	 */
	private void updateOldRuleDefinedConfig() {
    	Long modelId = getModelId();
	    QFilter qFilter = new QFilter("model","=",modelId);/*查询条件*/
	    
	    /*查询规则*/
	    DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset","id,"+DEFINED_CONFIG, qFilter.toArray());
	    // Only the single rule returned by queryOne is checked. A model without rules is left
	    // alone.
	    if (rule != null && StringUtils.isEmpty(rule.getString(DEFINED_CONFIG))) {
	      RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
	      ShrekPageTypeConfig shrekPageTypeConfig = new ShrekPageTypeConfig();
	      /*旧版分页数返回*/
	      shrekPageTypeConfig.setShrekPageType(ParamQueryServiceHelper.getChildInt(modelId,ParamEnum.BG039,"shrek_page_type"));
	      shrekPageTypeConfig.setCustomShrekPage(ParamQueryServiceHelper.getChildInt(modelId,ParamEnum.BG039,"custom_shrek_page"));
	      shrekPageTypeConfig.setCustomShrekCartPage(ParamQueryServiceHelper.getChildInt(modelId,ParamEnum.BG039,"custom_shrek_cart_page"));
	      ruleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
	      String ruleDefinedConfigStr = SerializationUtils.toJsonString(ruleDefinedConfig);
	      // The SQL update writes the same JSON to every rule row of the model, bypassing the ORM,
	      // so rules that already had a config are overwritten too.
	      DB.execute(BgBaseConstant.epm,"update t_eb_bizruleset set fdefinedconfig = ? where fmodel = ?",new Object[]{ruleDefinedConfigStr,modelId});
	    }
	}

}
