// Stand-in for the host platform's entry entity type: the type of the rows of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }

    /** Properties are found by name, so there is no index to build beforehand. */
    public void createPropIndexs() {
        getProperties();
    }
}
