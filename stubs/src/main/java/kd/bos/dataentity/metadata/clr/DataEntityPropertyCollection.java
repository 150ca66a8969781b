// Stand-in for the host platform's list of an entity type's properties.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    /** The property of this name; as an entity object's values, names match ignoring case when none matches exactly. */
    public IDataEntityProperty get(String name) {
        IDataEntityProperty sameButCase = null;
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
            if (sameButCase == null && p.getName().equalsIgnoreCase(name)) {
                sameButCase = p;
            }
        }
        return sameButCase;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
