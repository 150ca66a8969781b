/*
 * Immutable, serializable holder of an id, name and number. The constructor sets the fields once,
 * and any of them may be null.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;

/**
 * id、名称、编码三元组
 */
public class SimpleObject implements Serializable {
    /**
     * A fixed serial version keeps serialized copies readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String number;

    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
