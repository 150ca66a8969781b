/*
 * Reacts to Guava event bus events about a model's dimensions. Callers reach the single shared
 * instance through getInstance. ruleEvent handles only the add-dimension type of RuleEvent.
 * dataSetAddDimListener runs three RuleRelationService updates in a fixed order for the event's
 * model.
 */
package kd.epm.eb.formplugin.rulemanage.eventbus;

import com.google.common.eventbus.Subscribe;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

public class RuleEventBusListener {
	
	private static final Log log = LogFactory.getLog(RuleEventBusListener.class);
	
	/**
	 * Holder idiom: the JVM loads this nested class, and so builds the instance, only on the first
	 * call to getInstance, and class initialization runs that creation once even across threads.
	 */
	private static class InnerClass {
		private static RuleEventBusListener instance = new RuleEventBusListener();
	}

	public static RuleEventBusListener getInstance(){
		return InnerClass.instance;
	}
	
	private RuleEventBusListener() {}
	
	@Subscribe
	public void ruleEvent(RuleEvent ruleEvent){
		RuleEventTypeEnum ruleEventTypeEnum = ruleEvent.getRuleEventTypeEnum();
		// Every event type other than ADD_DIMENSION is ignored, and a null or zero model id is
		// skipped, so addDimensionNone only sees a real model id.
		if (RuleEventTypeEnum.ADD_DIMENSION == ruleEventTypeEnum) {
			Long modelIdLong = ruleEvent.getModelIdLong();
			if(ObjUtils.notNullOrZero(modelIdLong)) {
				RuleUtils.addDimensionNone(modelIdLong);
			}
        }
	}
	
	/**
	 * 数据集添加维度后，处理维度无成员
	 * 1、更新与主体维度的关联配置范围
	 * 2、更新内置的维度无成员分组
	 * 3、维护规则和维度的范围关系
	 */
	@Subscribe
	public void dataSetAddDimListener(DataSetAddDimEvent event) {
		// Only the map's values, the dimension numbers, are passed on; its keys are not used here.
		Collection<String> dimNumberSet = event.getDims().values();
		RuleRelationService.getInstance().addDimensionNoneMember2UseScope(event.getModelId(), event.getDataSetId(), dimNumberSet);
		RuleRelationService.getInstance().addDimNoneMem2DimGroup(event.getModelId());
		RuleRelationService.getInstance().updateRuleDimExternal(event.getModelId());
	}
}
