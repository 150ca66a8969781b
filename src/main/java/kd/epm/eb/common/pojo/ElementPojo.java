/*
 * Serializable node of a front-end element tree: a tag, a value, attributes, a style, events, a
 * parent link and a list of children. Setters return this for chaining and store references
 * without copying. Parent and child links are set separately: setChildElementPojoList does not set
 * each child's parent, and setParentElementPojo does not add this node to the parent's list, so a
 * caller building a tree must set both sides itself.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 前端元素：标签、属性、样式、值、子元素与事件。
 */
public class ElementPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * String key held as given; nothing here checks that it is unique.
     */
    private String uniqueKeyString;
    private String tagString;
    private String valueString;
    private Map<String, String> attributeMap;
    private StylePojo stylePojo;
    /**
     * A tree linked both ways forms a reference cycle, which Java serialization handles by writing
     * each object once.
     */
    private ElementPojo parentElementPojo;
    private List<ElementPojo> childElementPojoList;
    private List<EventPojo> eventPojoList;

    public String getUniqueKeyString() {
        return uniqueKeyString;
    }

    public ElementPojo setUniqueKeyString(String uniqueKeyString) {
        this.uniqueKeyString = uniqueKeyString;
        return this;
    }

    public String getTagString() {
        return tagString;
    }

    public ElementPojo setTagString(String tagString) {
        this.tagString = tagString;
        return this;
    }

    public String getValueString() {
        return valueString;
    }

    public ElementPojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public Map<String, String> getAttributeMap() {
        return attributeMap;
    }

    public ElementPojo setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
        return this;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public ElementPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public ElementPojo getParentElementPojo() {
        return parentElementPojo;
    }

    public ElementPojo setParentElementPojo(ElementPojo parentElementPojo) {
        this.parentElementPojo = parentElementPojo;
        return this;
    }

    public List<ElementPojo> getChildElementPojoList() {
        return childElementPojoList;
    }

    public ElementPojo setChildElementPojoList(List<ElementPojo> childElementPojoList) {
        this.childElementPojoList = childElementPojoList;
        return this;
    }

    public List<EventPojo> getEventPojoList() {
        return eventPojoList;
    }

    public ElementPojo setEventPojoList(List<EventPojo> eventPojoList) {
        this.eventPojoList = eventPojoList;
        return this;
    }
}
