// Stand-in for the host platform's base-data field metadata: the entity its values refer to.
package kd.bos.metadata.entity.commonfield;

public class BasedataField extends Field {
    public void setBaseEntityId(String baseEntityId) {
        properties.put("baseEntityId", baseEntityId);
    }
}
