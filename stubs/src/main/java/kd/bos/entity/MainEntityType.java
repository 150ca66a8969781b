// Stand-in for the host platform's main entity type: the entity type of a whole form or bill.
package kd.bos.entity;

public class MainEntityType extends EntityType implements Cloneable {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
