/*
 * Builds front-end elements and renders them as HTML text. Elements sit in a flat list and point
 * upward through parentElementPojo. getString picks the roots, and write emits each element's tag,
 * attributes, style and value, then recurses into the list entries whose parent is that exact
 * object. Styles become CSS by serializing the style pojo to JSON and rewriting its property
 * names.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.StylePojo;

/**
 * 前端元素：建元素，并把元素列表（以 parentElementPojo 挂在上级下）写成 HTML。
 */
public class ElementUtils {

    private ElementUtils() {
    }

    public static ElementPojo createDivElementPojo() {
        ElementPojo elementPojo = new ElementPojo();
        elementPojo.setTagString("div");
        // Each new div gets a fresh simple UUID as its unique key.
        elementPojo.setUniqueKeyString(StrUtils.getSimpleUuidIdString());
        return elementPojo;
    }

    /**
     * 列表中没有上级（或上级不在列表中）的元素依次写出，每个元素之后写它在列表中的下级。
     *
     * @param escapeBoolean 元素的值是否转义
     */
    public static String getString(List<ElementPojo> elementPojoList, boolean escapeBoolean) {
        StringBuilder sb = new StringBuilder();
        for (ElementPojo elementPojo : elementPojoList) {
            // An element whose parent is not in the list is treated as a root, so part of a tree
            // can be rendered on its own. This check uses equals, while the child lookup in write
            // uses identity.
            if (elementPojo.getParentElementPojo() == null || !elementPojoList.contains(elementPojo.getParentElementPojo())) {
                write(sb, elementPojo, elementPojoList, escapeBoolean);
            }
        }
        return sb.toString();
    }

    private static void write(StringBuilder sb, ElementPojo elementPojo, List<ElementPojo> all, boolean escape) {
        sb.append('<').append(elementPojo.getTagString());
        if (elementPojo.getAttributeMap() != null) {
            for (Map.Entry<String, String> entry : elementPojo.getAttributeMap().entrySet()) {
                // Double quotes are replaced by &quot; so an attribute value stays inside its
                // quotes.
                sb.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue().replace("\"", "&quot;")).append('"');
            }
        }
        String style = getStyleString(elementPojo.getStylePojo());
        if (!style.isEmpty()) {
            sb.append(" style=\"").append(style).append('"');
        }
        sb.append('>');
        if (elementPojo.getValueString() != null) {
            // With escaping on, & is replaced first so the entities produced for < and > are not
            // escaped a second time.
            sb.append(escape ? elementPojo.getValueString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : elementPojo.getValueString());
        }
        // Each call scans the whole list for children, so rendering work grows with the square of
        // the list size. Children are written in list order.
        List<ElementPojo> children = new ArrayList<>(4);
        for (ElementPojo child : all) {
            // Comparison is by identity, so a child must hold the very parent object from the
            // list, not an equal copy.
            if (child.getParentElementPojo() == elementPojo) {
                children.add(child);
            }
        }
        for (ElementPojo child : children) {
            write(sb, child, all, escape);
        }
        sb.append("</").append(elementPojo.getTagString()).append('>');
    }

    /** 样式对象写成 CSS：属性名去掉 String 后缀并改为短横线写法，如 lineHeightString → line-height。 */
    private static String getStyleString(StylePojo stylePojo) {
        // No style pojo gives an empty string, so no style attribute is written.
        if (stylePojo == null) {
            return "";
        }
        // Round-tripping through the null-omitting JSON drops unset properties, so only properties
        // that are set become CSS.
        Map<String, Object> values = JsonUtils.readValue(JsonUtils.getWithoutNullJsonString(stylePojo),
                new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {
                });
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Example: lineHeightString with "20px" becomes line-height:20px;.
            String name = entry.getKey().replaceAll("String$", "").replaceAll("([A-Z])", "-$1").toLowerCase();
            sb.append(name).append(':').append(entry.getValue()).append(';');
        }
        return sb.toString();
    }
}
