// Stand-in for the host platform's decimal property of an entity.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        super(null, BigDecimal.class);
    }
}
