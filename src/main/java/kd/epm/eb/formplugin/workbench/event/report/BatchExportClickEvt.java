/*
 * Batch-export click handler for the report page that reuses the main workbench export behaviour
 * and changes only where page-dimension members come from: the report process plugin of the parent
 * report plugin.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;

public class BatchExportClickEvt extends kd.epm.eb.formplugin.workbench.event.main.BatchExportClickEvt {
	public BatchExportClickEvt(String cmdTxt, IFormView formView, IFormPlugin parentPlugin){
		super(cmdTxt, formView, parentPlugin);
	}
	
	@Override
    protected Map<String, String> getPageMembers(){
    	if(getParentPlugin() instanceof WorkbenchReportPlugin){
    		return ((WorkbenchReportPlugin)getParentPlugin()).getReportProcessPlugin().getPageMembers();
    	}
    	return null;
    }
}
