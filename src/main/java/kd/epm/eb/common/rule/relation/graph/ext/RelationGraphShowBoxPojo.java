/*
 * One prompt box on the graph, made of a box style type, a message, a style, the context-menu
 * items it offers, and an id and type. boxStyleTypeString and typeString are free strings. Nothing
 * here checks them against RelationGraphShowBoxTypeEnum or any other list of values, so any text
 * is accepted. Setters return this so that a box can be built in one chain.
 */
package kd.epm.eb.common.rule.relation.graph.ext;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;

/**
 * 提示框
 */
public class RelationGraphShowBoxPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String boxStyleTypeString;
    private String messageString;
    private StylePojo stylePojo;
    /**
     * Menu entries shown by the box, kept in list order. The list is stored by reference and is
     * null until set, so code that renders the menu should treat null as no items.
     */
    private List<ContextmenuItemComponent> contextmenuItemComponentList;

    /**
     * Identifies the box; nothing here enforces that the id is unique among the boxes held by
     * RelationGraphShowBoxParent.
     */
    private String idString;
    private String typeString;
    public String getBoxStyleTypeString() {
        return boxStyleTypeString;
    }

    public RelationGraphShowBoxPojo setBoxStyleTypeString(String boxStyleTypeString) {
        this.boxStyleTypeString = boxStyleTypeString;
        return this;
    }

    public String getMessageString() {
        return messageString;
    }

    public RelationGraphShowBoxPojo setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public RelationGraphShowBoxPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public List<ContextmenuItemComponent> getContextmenuItemComponentList() {
        return contextmenuItemComponentList;
    }

    public RelationGraphShowBoxPojo setContextmenuItemComponentList(List<ContextmenuItemComponent> contextmenuItemComponentList) {
        this.contextmenuItemComponentList = contextmenuItemComponentList;
        return this;
    }

    public String getIdString() {
        return idString;
    }

    public RelationGraphShowBoxPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public RelationGraphShowBoxPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
