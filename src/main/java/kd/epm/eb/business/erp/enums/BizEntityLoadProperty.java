/*
 * Maps each ERP-controlled object type to its entity number. ErpReceiveHelper uses these to tell
 * dimension, view and member rows apart.
 */
package kd.epm.eb.business.erp.enums;

/**
 * 由 ERP 接收、受其管控的对象的实体
 */
public enum BizEntityLoadProperty {
    EB_DIMENSION("epm_dimension"),
    EB_DIMENSION_VIEW("eb_dimensionview"),
    MEMBER_VIEWMEMBER("eb_viewmember"),
    MEMBER_USERDEFINED("epm_userdefinedmembertree"),
    CUSTOM_PROPERTY_VALUE("eb_custompropertyvalue");

    private final String entityNumber;

    BizEntityLoadProperty(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Linear, case-sensitive scan over the constants. An unknown or null number returns null
     * rather than throwing.
     */
    public static BizEntityLoadProperty indexByEntityNumber(String entityNumber) {
        for (BizEntityLoadProperty property : values()) {
            if (property.entityNumber.equals(entityNumber)) {
                return property;
            }
        }
        return null;
    }
}
