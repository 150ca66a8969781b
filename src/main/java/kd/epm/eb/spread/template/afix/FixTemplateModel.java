/*
 * Template model for fixed templates, built from a list of data areas. The template-wide row and
 * column dimensions are derived from those areas rather than stored.
 */
package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.spread.template.TemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * 固定模板的模板模型：由若干数据区域组成
 */
public class FixTemplateModel extends TemplateModel {

    private static final long serialVersionUID = 1L;

    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        // Null becomes an empty list, so getAreaRanges and getRowcolDims always have a list to
        // work with.
        this.areaRanges = areaRanges == null ? new ArrayList<>() : areaRanges;
    }

    /** 各区域的行维与列维 */
    @Override
    public List<String> getRowcolDims() {
        // For each area, row dimensions come before column dimensions, and the first appearance
        // wins. For example, area 1 with rows [Entity] and columns [Account], then area 2 with
        // rows [Entity, Period], gives [Entity, Account, Period].
        Set<String> dims = new LinkedHashSet<>();
        for (IMultiAreaSetting area : areaRanges) {
            dims.addAll(area.getRowdims());
            dims.addAll(area.getColdims());
        }
        return new ArrayList<>(dims);
    }
}
