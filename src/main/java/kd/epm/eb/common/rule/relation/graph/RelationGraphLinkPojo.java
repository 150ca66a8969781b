/*
 * Serializable edge with setters that return this for chaining.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;

/**
 * 关系图的连线
 */
public class RelationGraphLinkPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ends are plain Strings; nothing here checks them against any node list.
     */
    private String fromString;
    /**
     * A field named toString with getter getToString does not override Object.toString(), so
     * printing this object still gives the default class-and-hash text.
     */
    private String toString;
    private String textString;

    public String getFromString() {
        return fromString;
    }

    public RelationGraphLinkPojo setFromString(String fromString) {
        this.fromString = fromString;
        return this;
    }

    public String getToString() {
        return toString;
    }

    public RelationGraphLinkPojo setToString(String toString) {
        this.toString = toString;
        return this;
    }

    public String getTextString() {
        return textString;
    }

    public RelationGraphLinkPojo setTextString(String textString) {
        this.textString = textString;
        return this;
    }
}
