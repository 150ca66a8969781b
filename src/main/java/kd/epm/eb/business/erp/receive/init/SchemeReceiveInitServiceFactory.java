/*
 * Picks the receive-data handler for an entity: every entity except custom property values gets a
 * new SchemeReceiveInitService, those get null, so a caller must check for null.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * 按实体给出解析接收数据的服务；自定义属性值不逐行接收，没有服务
 */
public class SchemeReceiveInitServiceFactory {

    private SchemeReceiveInitServiceFactory() {
    }

    public static IErpReceiveInitService getISchemeReceiveService(BizEntityLoadProperty entityLoadProperty) {
        return entityLoadProperty == BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE ? null : new SchemeReceiveInitService();
    }
}
