/*
 * Supplies the default viewpoint member for a dimension through one shared stateless instance; the
 * member is built from the dimension's short number alone.
 */
package kd.epm.eb.formplugin.template.helper;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * 动态模板设计器的默认布局
 */
public class DynamicTemplateDesignerHelper {

    private static final DynamicTemplateDesignerHelper INSTANCE = new DynamicTemplateDesignerHelper();

    public static DynamicTemplateDesignerHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 放到视点上的维度默认取它的不区分成员（简码加 None）；没有简码时没有默认成员
     */
    public String getDefaultDimMember(IDimension dim, String dimNumber) {
        // A null dimension or an empty short number yields null, so callers must handle the case
        // of no default.
        if (dim == null || StringUtils.isEmpty(dim.getShortNumber())) {
            return null;
        }
        return dim.getShortNumber() + "None";
    }
}
