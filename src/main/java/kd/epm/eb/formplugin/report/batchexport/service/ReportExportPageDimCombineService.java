/*
 * Hands out one shared instance whose two methods ignore any input. The combination list is a
 * fresh list on each call, and the check returns one constant string whatever template or
 * combination it is given.
 */
package kd.epm.eb.formplugin.report.batchexport.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportExportPageDimCombineService {

	/**
	 * Created eagerly when the class loads, so every getInstance call returns this same object.
	 */
	private static final ReportExportPageDimCombineService combineService = new ReportExportPageDimCombineService();

    public static ReportExportPageDimCombineService getInstance() {
        return combineService;
    }

    /**
     * @return 页面维度组合集合，当前始终为空
     */
    public List<Map<String, String>> getPageDimCombinationList() {
    	return new ArrayList<>(10);
    }

    /**
     * Ignores both arguments and returns the same constant string on every call, including when
     * either argument is null.
     */
    public String checkPageDimCombination(Long templateId, Map<String, String> pageDimCombination) {
    	return "";
    }
}
